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

import java.security.Permission;

/**
 * Does the host's part that Android plays for the app: MainActivity to resumed, then DabService
 * created and started from the intent MainActivity sent, then the permission screen's pause and
 * resume.
 */
final class Host {
    /** The app ends the process with System.exit(0); here that call throws this instead. */
    static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().startsWith("com.dalnelix.dab.DabService")) {
                        throw new Exit(status);
                    }
                }
            }
        });
    }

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
        // Android shows its permission screen for the storage request over MainActivity, which
        // pauses it and resumes it when the screen goes.
        host.activityController.pause().resume();
        idle();
        return host;
    }

    /** Ends the service as the system would; it lets go of the tuner and calls System.exit. */
    void stop() {
        try {
            service.onDestroy();
        } catch (Exit expected) {
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
