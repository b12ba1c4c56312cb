package com.dalnelix.dab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Android plays for the app: MainActivity to resumed, then DabService
 * created and started from the intent MainActivity sent.
 */
final class Host {
    ActivityController<MainActivity> activityController;
    MainActivity activity;
    DabService service;

    static Host start() {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.nonLocalizedLabel = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.silent),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Host host = new Host();
        host.activityController = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.activityController.get();
        Intent intent = shadowOf(app).getNextStartedService();
        host.service = Robolectric.buildService(DabService.class, intent).create().startCommand(0, 1).get();
        idle();
        return host;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
