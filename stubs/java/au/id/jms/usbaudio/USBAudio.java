// Stand-in for the USB audio driver au.id.jms.usbaudio.USBAudio, which is not served here: it keeps
// the driver's state (initialised, capturing, paused) without moving any sound.
package au.id.jms.usbaudio;

import com.dalnelix.util.USBMonitor;

public class USBAudio {

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private boolean mInited = false;
    private boolean mCapturing = false;
    private boolean mPaused = false;

    /**
     * Takes the audio device's control block; without one (null) the driver stays uninitialised.
     */
    public void initAudio(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
        mInited = ctrlBlock != null;
    }

    public boolean isInitUSBAudio() {
        return mInited;
    }

    /**
     * Capture runs only on an initialised driver.
     */
    public void startCapture() {
        mCapturing = mInited;
    }

    public void stopCapture() {
        mCapturing = false;
    }

    public boolean isCapturing() {
        return mCapturing;
    }

    public void play() {
        mPaused = false;
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Captured sound is played unless paused.
     */
    public boolean isPlaying() {
        return mCapturing && !mPaused;
    }

    public void closeAudio() {
        mCapturing = false;
        mInited = false;
        mCtrlBlock = null;
    }
}
