/*
 * Defines forty-five named int codes with distinct values numbered 1 through 45 in order, so each
 * can be used as its own case in a switch or as a message code without clashing with another.
 */
package com.dalnelix.dab;

public class MailFlag {
	/**
	 * These are compile-time constants that Java copies into every class using them, so changing a
	 * value means recompiling all of those classes.
	 */
	public static final int FLAG_ACTIVITY_FINISH = 1;
	public static final int FLAG_ACTIVITY_PAUSE = 2;
	public static final int FLAG_ACTIVITY_RESUME = 3;
	public static final int FLAG_CMD_STOP_SOURCE = 4;
	public static final int FLAG_CMD_MEDIA_NEXT = 5;
	public static final int FLAG_CMD_MEDIA_PREVIOUS = 6;
	public static final int FLAG_CMD_MEDIA_PLAY = 7;
	public static final int FLAG_CMD_MEDIA_PAUSE_TO_PLAY = 8;
	public static final int FLAG_CMD_MEDIA_PLAY_TO_PAUSE = 9;
	public static final int FLAG_CMD_MEDIA_NEXT_KEY = 10;
	public static final int FLAG_CMD_MEDIA_PREVIOUS_KEY = 11;
	public static final int FLAG_INIT_DAB = 12;
	public static final int FLAG_RECEIVE_DATA = 13;
	public static final int FLAG_RECEIVE_DATAS = 14;
	public static final int FLAG_CMD_AS = 15;
	public static final int FLAG_CMD_STOPAS = 16;
	public static final int FLAG_CMD_REQ_SOURCE = 17;
	public static final int FLAG_CMD_REQ_VERSION = 18;
	public static final int FLAG_CMD_REQ_LIST = 19;
	public static final int FLAG_CMD_DAB_INFO = 20;
	public static final int FLAG_CMD_UPDATE_MCU = 21;
	public static final int FLAG_CMD_MCU_UNLOCK = 22;
	public static final int FLAG_CMD_RESET_MCU = 23;
	public static final int FLAG_CMD_UPDATE_MSR = 24;
	public static final int FLAG_CMD_RESET_MSR = 25;
	public static final int FLAG_MCU_ALL_CHKSUM = 26;
	public static final int FLAG_MCU_DATA = 27;
	public static final int FLAG_MCU_DATA_INDEX = 28;
	public static final int FLAG_MSR_DATA = 29;
	public static final int FLAG_MSR_DATA_INDEX = 30;
	public static final int FLAG_CMD_DAB_INFO_OBJ = 31;
	public static final int FLAG_CLOSE_ACTIVITY = 32;
	/**
	 * Values continue in sequence after 32, so a new code added here needs the next free number,
	 * 46, to stay unique.
	 */
	public static final int FLAG_CMD_FAVOR_SET = 33;//收藏用户
	public static final int FLAG_CMD_FAVOR_SET_CANCEL = 34;//取消收藏用户
	public static final int FLAG_CMD_SELECT_PLAY = 35;//play favor
	public static final int FLAG_CMD_BAND = 36;//change band 
	public static final int FLAG_CMD_REQ_PLAY_INFO = 37;//request play info
	public static final int FLAG_CMD_REQ_TEXT = 38;  //request text
	public static final int FLAG_CMD_REQ_ALL_INFO = 39;
    public static final int FLAG_CMD_AS_LONG = 40;
    public static final int FLAG_RECEIVE_DATA_CHECKSUM = 41;
    public static final int FLAG_CMD_SELECT_AREA = 42;//change area.
    public static final int FLAG_CMD_AREA_VALUE = 43;
    public static final int FLAG_CMD_SET_BG = 44;
    public static final int FLAG_CMD_SET_TA = 45;
}
