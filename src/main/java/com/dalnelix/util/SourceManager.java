/*
 * Decides whether one audio source may play by combining Android audio focus with a bitmask of
 * pause reasons, and reports each change to registered listeners. registerSource requests focus;
 * once focus is granted, either at once or through a later AUDIOFOCUS_GAIN, the source bit is
 * cleared so that play and pause can remove and add reasons. unregisterSource abandons focus and
 * resets the state. The inner focus listener turns a full loss into unregisterSource, a transient
 * loss into pause and a gain into play, then forwards the raw change. play and pause do nothing
 * while focus counts as lost.
 */
package com.dalnelix.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.dalnelix.dab.DabApplication;

import java.util.ArrayList;

public class SourceManager {
    private static final String TAG = "SourceManager";
    /**
     * Bit 1 marks a source that has not been started; pause reasons are bit flags ORed into
     * mPauseStatus.
     */
    public static int STATUS_MASK_SOURCE = 0x01;
    /**
     * 1 shifted left by three gives 8; this bit stays set while a transient focus loss holds the
     * source paused.
     */
    public static int STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT = STATUS_MASK_SOURCE << 3;

    private Context mContext = null;
    // Bitmask of pause reasons; zero means playing.
    private int mPauseStatus = STATUS_MASK_SOURCE;
    /**
     * Only AUDIOFOCUS_LOSS means focus is not held; registerSource and the GAIN callback store
     * AUDIOFOCUS_REQUEST_GRANTED here.
     */
    private int mAudioFocusStatus = AudioManager.AUDIOFOCUS_LOSS;
    // A delayed focus request is pending; the state stays lost until its AUDIOFOCUS_GAIN.
    private boolean mAudioFocusDelayed = false;
    private final ArrayList<ISourceStatusListener> mSourceStatusListener = new ArrayList<ISourceStatusListener>(2);
    /**
     * Kept so that on API 26 and later, abandonAudioFocusRequest releases the same request object
     * that requestAudioFocus built.
     */
    private AudioFocusRequest mAudioFocusRequest = null;
    private final AudioManager mAudioManager;
    private final MyAudioFocusListener mAudioFocusListener;

    public SourceManager() {
        mAudioManager = (AudioManager) DabApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusListener = new MyAudioFocusListener();
    }

    public void registerSource(Context context, ISourceStatusListener listener, int pauseStatus) {
        DabLog.LOGD(TAG, "+++registerSource+++ componentName");
        mContext = context;
        // Registering while focus is already held does nothing, so a second call neither adds its
        // listener nor applies its pauseStatus.
        if (isAudioFocusLoss()){
            addSourceStatusListener(listener);
            final int result = requestAudioFocus();
            DabLog.LOGD(TAG, "registerSource  result : " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                // Any value other than AUDIOFOCUS_LOSS counts as holding focus. A delayed or
                // failed result leaves the state unchanged, but the listener stays added; a
                // delayed one starts the source on its later AUDIOFOCUS_GAIN.
                mAudioFocusStatus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                play(STATUS_MASK_SOURCE);
                // The caller's reasons are added after play has cleared the source bit: with
                // pauseStatus 2, play turns 1 into 0 and notifies a start, then the state becomes
                // 2 with no stop sent.
                mPauseStatus |= pauseStatus;
            }
            mAudioFocusDelayed = result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        DabLog.LOGD(TAG, "---registerSource---");
    }

    public void unregisterSource(boolean isClearFocus) {
        DabLog.LOGD(TAG, "+++ unregisterSource +++");
        // Locks on the TAG string constant, so this block is serialized only against other code
        // that locks the same object; a full focus loss also enters here from the callback.
        synchronized (TAG) {
            if (!isAudioFocusLoss()) {
                // Listeners get onSourceExit before the list is cleared, so it is their last
                // callback until they are added again.
                notifySourceExit(isClearFocus);
                mPauseStatus = STATUS_MASK_SOURCE;
                mSourceStatusListener.clear();
                abandonAudioFocusRequest();
                mAudioFocusStatus = AudioManager.AUDIOFOCUS_LOSS;
                mContext = null;
            }else if (isClearFocus){
                notifySourceExit(isClearFocus);
            }
            // A pending delayed request is abandoned whether or not focus was held, and the
            // cleared flag keeps a later AUDIOFOCUS_GAIN from starting the source.
            if (mAudioFocusDelayed) {
                mAudioFocusDelayed = false;
                abandonAudioFocusRequest();
            }
        }
        DabLog.LOGD(TAG, "--- unregisterSource ---");
    }

    public boolean isAudioFocusLoss(){
        DabLog.LOGD(TAG, "isAudioFocusLoss  mAudioFocusStatus : " + mAudioFocusStatus);
        return mAudioFocusStatus == AudioManager.AUDIOFOCUS_LOSS;
    }

    public boolean isAudioFocusLossTransient(){
        final boolean is_loss_transient = (STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT & mPauseStatus) > 0;
        DabLog.LOGD(TAG, "isAudioFocusLossTransient isLossTransient : " + is_loss_transient);
        return  is_loss_transient;
    }

    public void play(int reason) {
        DabLog.LOGD(TAG, "play reason: " + reason);
        if (!isAudioFocusLoss()) {
            // Resuming from a transient loss asks for focus again only if that reason is still
            // recorded; the result of the request is only logged.
            boolean need_request_focus = (STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT & reason) > 0;
            DabLog.LOGD(TAG, "play need_request_focus : " + need_request_focus);
            if (need_request_focus) {
                DabLog.LOGD(TAG, "requestAudioFocus mAudioFocusStatus : " + mAudioFocusStatus);
                if (isAudioFocusLossTransient())
                    DabLog.LOGD(TAG, "requestAudioFocus result : " + requestAudioFocus());
            }
            DabLog.LOGD(TAG, "play   (reason & mPauseStatus) : " + (reason & mPauseStatus));
            // Only bits that are already set get cleared: with mPauseStatus 10 (8|2), play(8)
            // leaves 2, so no start is sent; a later play(2) reaches 0 and notifies.
            if ((mPauseStatus & reason) > 0) {
                mPauseStatus &= ~reason;
                if (isPlaying()) {
                    notifyPlayingStatusChange(true);
                }
            }
        }
    }

    public void pause(int reason) {
        DabLog.LOGD(TAG, "pause reason : " + reason + "  mPauseStatus : " + mPauseStatus);
        // If any bit of reason is already set, the whole call is ignored, so pausing twice for the
        // same reason notifies only once.
        if (!isAudioFocusLoss() && ((mPauseStatus & reason) == 0)) {
            // Every new reason is recorded; a stop is notified only when the source was playing.
            boolean wasPlaying = isPlaying();
            mPauseStatus |= reason;
            if (wasPlaying) {
                notifyPlayingStatusChange(false);
            }
        }
    }

    public boolean isPlaying() {
        DabLog.LOGD(TAG, "isPlaying mPauseStatus : " + mPauseStatus);
        // Playing means no reason bits remain, and that includes the source bit set at
        // construction and on unregister.
        return mPauseStatus == 0;
    }

    public void addSourceStatusListener(ISourceStatusListener listener) {
        if (listener == null) {
            Log.e(TAG, "addSourceStatusListener null");
            return;
        }
        if (!mSourceStatusListener.contains(listener)) {
            mSourceStatusListener.add(listener);
        }
    }

    public void removeSourceStatusListener(ISourceStatusListener listener) {
        mSourceStatusListener.remove(listener);
    }

    private void notifySourceExit(boolean isClearFocus) {
        // Callbacks run on the calling thread, in the order the listeners were added.
        for (ISourceStatusListener listener : mSourceStatusListener) {
            listener.onSourceExit(isClearFocus);
        }
    }

    private void notifyPlayingStatusChange(boolean isNotifyStart) {
        for (ISourceStatusListener listener : mSourceStatusListener) {
            listener.onPlayStatusChanged(isNotifyStart);
        }
    }

    private void notifyAudioFocusChange(int focusChange) {
        for (ISourceStatusListener listener : mSourceStatusListener) {
            listener.onAudioFocusChanged(focusChange);
        }
    }

    public int requestAudioFocus() {
        // Only the AudioFocusRequest path accepts delayed gain, so AUDIOFOCUS_REQUEST_DELAYED can
        // come only from this branch; the legacy call grants or fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mAudioFocusListener)
                    .build();
            return mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            return  mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

        }
    }

    public void abandonAudioFocusRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Receives system focus changes, turns them into calls on the outer manager, and then forwards
     * each raw value to listeners.
     */
    private class MyAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int i) {
            DabLog.LOGD(TAG, "onAudioFocusChange focusChange:" + i);
            switch (i) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // When focus was held, this clears the listener list, so the
                    // notifyAudioFocusChange call below reaches no one for this change.
                    unregisterSource(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Records bit 8, which the AUDIOFOCUS_GAIN case later clears.
                    pause(STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // A delayed request is granted now and starts the source as registerSource
                    // does.
                    if (mAudioFocusDelayed) {
                        mAudioFocusDelayed = false;
                        mAudioFocusStatus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        play(STATUS_MASK_SOURCE);
                    }
                    // play with bit 8 also requests focus again before it clears that bit.
                    if ((STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT & mPauseStatus) > 0)
                        play(STATUS_MASK_AUDIOFOCUS_LOSS_TRANSIENT);
                    break;
            }
            // Changes not handled above, such as a duck request, cause no state change here but
            // still reach listeners.
            notifyAudioFocusChange(i);
        }
    }

    /**
     * Implemented by owners of a source to hear about unregistering, about playing starting or
     * stopping, and about each focus change value.
     */
    public interface ISourceStatusListener {

        void onSourceExit(boolean isClearFocus);

        void onPlayStatusChanged(boolean isStart);

        void onAudioFocusChanged(int focusChange);
    }

}
