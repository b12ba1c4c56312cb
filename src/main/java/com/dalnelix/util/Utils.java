package com.dalnelix.util;

import java.nio.charset.StandardCharsets;

public class Utils {

    /*
     * Command frames to the tuner, in the frame layout the tuner answers with:
     * 0xFA 0x55, packet number [2] (send fills it), big-endian length [3..4] counting every byte
     * after the 5-byte header, command code [5], sub-code [6] (0x00, reserved), any payload from
     * [7], checksum last (send fills it). Each command has its own code:
     * 0x01 TUNEUP, 0x02 TUNEDOWN, 0x03 SEEKUP, 0x04 SEEKDOWN, 0x05 AS, 0x06 cancelAS, 0x07 AS_LONG,
     * 0x08 BAND, 0x09 KEYBG, 0x0A KEYTA, 0x0B KEYUP, 0x0C KEYDOWN,
     * 0x11 requestAllInfo, 0x12 requestList, 0x13 requestPlayInfo, 0x14 requestText,
     * 0x15 favorSet, 0x16 cancelFavorSet, 0x17 playSelect (payload [7..10]: mode and cid high
     * nibble, cid low byte, sid high byte, sid low byte), 0x18 areaSelect (payload [7]: area).
     */
    public static final byte[] TUNEUP = command(0x01, 0);
    public static final byte[] TUNEDOWN = command(0x02, 0);
    public static final byte[] SEEKUP = command(0x03, 0);
    public static final byte[] SEEKDOWN = command(0x04, 0);
    public static final byte[] AS = command(0x05, 0);
    public static final byte[] cancelAS = command(0x06, 0);
    public static final byte[] AS_LONG = command(0x07, 0);
    public static final byte[] BAND = command(0x08, 0);
    public static final byte[] KEYBG = command(0x09, 0);
    public static final byte[] KEYTA = command(0x0A, 0);
    public static final byte[] KEYUP = command(0x0B, 0);
    public static final byte[] KEYDOWN = command(0x0C, 0);
    public static final byte[] requestAllInfo = command(0x11, 0);
    public static final byte[] requestList = command(0x12, 0);
    public static final byte[] requestPlayInfo = command(0x13, 0);
    public static final byte[] requestText = command(0x14, 0);
    public static final byte[] favorSet = command(0x15, 4);
    public static final byte[] cancelFavorSet = command(0x16, 4);
    public static final byte[] playSelect = command(0x17, 4);
    public static final byte[] areaSelect = command(0x18, 1);

    private static byte[] command(int code, int payload) {
        byte[] frame = new byte[8 + payload];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) 0x55;
        frame[4] = (byte) (frame.length - 5);
        frame[5] = (byte) code;
        return frame;
    }

    /** The EBU Latin based character set of ETSI TS 101 756, Figure C.1, one row per high nibble. */
    public static final String[] CharsetName = new String[256];

    static {
        String table =
            /* 0_ */ "\0\u0118\u012E\u0172\u0102\u0116\u010E\u0218\u021A\u010A \0\u0120\u0139\u017B\u0143" +
            /* 1_ */ "\u0105\u0119\u012F\u0173\u0103\u0117\u010F\u0219\u021B\u010B\u0147\u011A\u0121\u013A\u017C\0" +
            /* 2_ */ " !\"#\u0142%&'()*+,-./" +
            /* 3_ */ "0123456789:;<=>?" +
            /* 4_ */ "@ABCDEFGHIJKLMNO" +
            /* 5_ */ "PQRSTUVWXYZ[\u016E]\u0141_" +
            /* 6_ */ "\u0104abcdefghijklmno" +
            /* 7_ */ "pqrstuvwxyz\u00AB\u016F\u00BB\u013D\u0126" +
            /* 8_ */ "\u00E1\u00E0\u00E9\u00E8\u00ED\u00EC\u00F3\u00F2\u00FA\u00F9\u00D1\u00C7\u015E\u00DF\u00A1\u0178" +
            /* 9_ */ "\u00E2\u00E4\u00EA\u00EB\u00EE\u00EF\u00F4\u00F6\u00FB\u00FC\u00F1\u00E7\u015F\u011F\u0131\u00FF" +
            /* A_ */ "\u0136\u0145\u00A9\u0122\u011E\u011B\u0148\u0151\u0150\u20AC\u00A3$\u0100\u0112\u012A\u016A" +
            /* B_ */ "\u0137\u0146\u013B\u0123\u013C\u0130\u0144\u0171\u0170\u00BF\u013E\u00B0\u0101\u0113\u012B\u016B" +
            /* C_ */ "\u00C1\u00C0\u00C9\u00C8\u00CD\u00CC\u00D3\u00D2\u00DA\u00D9\u0158\u010C\u0160\u017D\u00D0\u013F" +
            /* D_ */ "\u00C2\u00C4\u00CA\u00CB\u00CE\u00CF\u00D4\u00D6\u00DB\u00DC\u0159\u010D\u0161\u017E\u0111\u0140" +
            /* E_ */ "\u00C3\u00C5\u00C6\u0152\u0176\u00DD\u00D5\u00D8\u00DE\u014A\u0154\u0106\u015A\u0179\u0164\u00F0" +
            /* F_ */ "\u00E3\u00E5\u00E6\u0153\u0175\u00FD\u00F5\u00F8\u00FE\u014B\u0155\u0107\u015B\u017A\u0165\u0127";
        for (int i = 0; i < 256; i++) {
            char c = table.charAt(i);
            // Control positions 0x00, 0x0B (end of headline) and 0x1F (word break) show nothing;
            // 0x0A (line break) shows as a space.
            CharsetName[i] = c == 0 ? "" : String.valueOf(c);
        }
    }

    /** RDS programme type names, indexed by PTY code. */
    public static final String[] RDS_PTY = {
            "None", "News", "Current Affairs", "Information", "Sport", "Education", "Drama",
            "Culture", "Science", "Varied", "Pop Music", "Rock Music", "Easy Listening",
            "Light Classical", "Serious Classical", "Other Music", "Weather", "Finance",
            "Children's Programmes", "Social Affairs", "Religion", "Phone In", "Travel", "Leisure",
            "Jazz Music", "Country Music", "National Music", "Oldies Music", "Folk Music",
            "Documentary", "Alarm Test", "Alarm", "Unknown"
    };

    /** DAB Band III channels. */
    private static final String[] FREQUENCY_NAME = {
            "5A 174.928MHz", "5B 176.640MHz", "5C 178.352MHz", "5D 180.064MHz",
            "6A 181.936MHz", "6B 183.648MHz", "6C 185.360MHz", "6D 187.072MHz",
            "7A 188.928MHz", "7B 190.640MHz", "7C 192.352MHz", "7D 194.064MHz",
            "8A 195.936MHz", "8B 197.648MHz", "8C 199.360MHz", "8D 201.072MHz",
            "9A 202.928MHz", "9B 204.640MHz", "9C 206.352MHz", "9D 208.064MHz",
            "10A 209.936MHz", "10B 211.648MHz", "10C 213.360MHz", "10D 215.072MHz",
            "11A 216.928MHz", "11B 218.640MHz", "11C 220.352MHz", "11D 222.064MHz",
            "12A 223.936MHz", "12B 225.648MHz", "12C 227.360MHz", "12D 229.072MHz",
            "13A 230.784MHz", "13B 232.496MHz", "13C 234.208MHz", "13D 235.776MHz",
            "13E 237.488MHz", "13F 239.200MHz"
    };

    public static String getFrequencyName(byte index) {
        int i = index & 0xFF;
        return i < FREQUENCY_NAME.length ? FREQUENCY_NAME[i] : "";
    }

    public static String getModeText(int mode) {
        if (mode == 0) {
            return "AM";
        } else if (mode == 1) {
            return "FM";
        }
        return "DAB";
    }

    public static String bytesToHexString(byte[] data, int offset, int length, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (spaced && i > offset) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Decodes a DAB label by the upper four bits of its charset: 0xF UCS-2 (big-endian), 0x6
     * UTF-8, anything else EBU Latin through CharsetName.
     */
    public static String getTextValue(byte charset, byte[] text) {
        int set = (charset & 0xFF) >> 4;
        if (set == 0x0F) {
            return new String(text, StandardCharsets.UTF_16BE);
        } else if (set == 0x06) {
            return new String(text, StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : text) {
            sb.append(CharsetName[b & 0xFF]);
        }
        return sb.toString();
    }

    public static String getTextValueTrim(byte charset, byte[] text) {
        return getTextValue(charset, text).trim();
    }
}
