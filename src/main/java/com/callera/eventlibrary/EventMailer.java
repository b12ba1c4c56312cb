package com.callera.eventlibrary;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's mail bus. Mails may be sent from any thread; they are delivered in order on the main
 * thread to every registered receiver whose class name equals the mail's address.
 */
public class EventMailer {
    private static final String TAG = "EventMailer";
    private static EventMailer sInstance;

    private final boolean mDebug;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IEventReceiver> mReceivers = new CopyOnWriteArrayList<>();

    private EventMailer(boolean debug) {
        mDebug = debug;
    }

    /** Starts a new bus; debug logs every mail delivered. */
    public static synchronized void init(boolean debug) {
        sInstance = new EventMailer(debug);
    }

    public static synchronized EventMailer getInstance() {
        if (sInstance == null) {
            sInstance = new EventMailer(false);
        }
        return sInstance;
    }

    public void register(IEventReceiver receiver) {
        if (!mReceivers.contains(receiver)) {
            mReceivers.add(receiver);
        }
    }

    public void unregisterReceiver(IEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void sendMail(final EventMail mail) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IEventReceiver receiver : mReceivers) {
                    if (receiver.getClass().getName().equals(mail.getAddress_className())) {
                        if (mDebug) {
                            Log.d(TAG, "mail " + mail.getFlag() + " to " + mail.getAddress_className());
                        }
                        receiver.MailBox(mail);
                    }
                }
            }
        });
    }

    public void sendMail(String className, int flag) {
        EventMail mail = new EventMail();
        mail.setFlag(flag);
        mail.setAddress_className(className);
        sendMail(mail);
    }
}
