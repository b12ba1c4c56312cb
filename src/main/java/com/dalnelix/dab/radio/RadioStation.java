package com.dalnelix.dab.radio;

/**
 * A station of the band lists and the now-playing station. A station is identified by its mode
 * (mode_flags_bit) together with its cid.
 */
public class RadioStation {
    public int mode_flags_bit;
    public boolean is_favorite;

    private final String name;
    private final int pty;
    private final int sid;
    private final int cid;

    public RadioStation(String name, int frequency, int pty, String ensemble, int sid, int cid, byte type, boolean isFavorite) {
        this.name = name;
        this.pty = pty;
        this.sid = sid;
        this.cid = cid;
        this.is_favorite = isFavorite;
    }

    public int getcid() {
        return cid;
    }

    public int getsid() {
        return sid;
    }

    public int getPtyCode() {
        return pty;
    }

    /** The card title: the station name. */
    public String getCardName() {
        return name;
    }

    public static boolean isSameStation(RadioStation a, RadioStation b) {
        if (a == null || b == null) {
            return false;
        }
        return a.mode_flags_bit == b.mode_flags_bit && a.cid == b.cid;
    }
}
