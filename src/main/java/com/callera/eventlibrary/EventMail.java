package com.callera.eventlibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * One mail on the bus: a flag, the class name of the receiver it is addressed to, and data
 * under integer keys.
 */
public class EventMail {
    private int flag;
    private String address_className;
    private final Map<Integer, Object> data = new HashMap<>();

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setAddress_className(String className) {
        address_className = className;
    }

    String getAddress_className() {
        return address_className;
    }

    public void putData(int key, Object value) {
        data.put(key, value);
    }

    /** Returns null when nothing was put under key. */
    public Object getData(int key) {
        return data.get(key);
    }
}
