/*
 * Reads the usb-device entries of an XML resource into filters and tests attached USB devices
 * against them. A filter rejects a device whose vendor or product id differs. It then accepts the
 * device when its class equals the device class or the class of any of its interfaces. The value
 * -1 stands for an absent attribute and matches anything.
 */
package com.dalnelix.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One <usb-device> entry of a device filter xml (vendor-id, product-id, class; decimal or 0x
 * hex). An attribute left out matches any device.
 */
public class DeviceFilter {
    private static final String TAG = "DeviceFilter";

    private final int mVendorId;
    private final int mProductId;
    private final int mClass;

    private DeviceFilter(int vendorId, int productId, int clasz) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlRes) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(readInt(parser, "vendor-id"),
                            readInt(parser, "product-id"), readInt(parser, "class")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error ends the loop, and the filters read before it are still returned.
            DabLog.LOGD(TAG, "device filter: " + e.getMessage());
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int readInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Integer.decode takes both forms, so "0x1d6b" and "7531" both give 7531.
        return value == null ? -1 : Integer.decode(value);
    }

    public boolean matches(UsbDevice device) {
        if ((mVendorId != -1 && device.getVendorId() != mVendorId)
                || (mProductId != -1 && device.getProductId() != mProductId)) {
            return false;
        }
        if (mClass == -1 || device.getDeviceClass() == mClass) {
            return true;
        }
        // Devices that declare their class per interface are matched here; for example, device
        // class 0 with one interface of class 8 passes a class 8 filter.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == mClass) {
                return true;
            }
        }
        return false;
    }
}
