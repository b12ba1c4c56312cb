/*
 * Application subclass that keeps a static process-wide Context, sets up the event library at
 * startup and starts DabService in the way the running Android version requires.
 */
package com.dalnelix.dab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.callera.eventlibrary.EventMailer;
import com.dalnelix.util.DabLog;

public class DabApplication extends Application {
    public static final String TAG = "DabApp";
    private static Context mContext;

    /**
     * Null until onCreate has assigned it.
     */
    public static Context getContext() { return mContext; }


    @Override
    public void onCreate() { //第一个被调用的函数
        super.onCreate();
        DabLog.LOGD(TAG, "onCreate");
        mContext = this;
        EventMailer.init(true); //初始化事件总线

    }

    @Override
    public void onTerminate() { //程序终止时调用
        super.onTerminate();
        DabLog.LOGD(TAG, "onTerminate");
    }

    public void startDabService() {
        DabLog.LOGD(TAG, "startDabService");
        // Android 8.0 (O) and later need startForegroundService to start a service from here;
        // older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this,DabService.class));
        else
            startService(new Intent(this,DabService.class));
    }

}
