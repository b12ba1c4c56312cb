/*
 * Runs as a foreground service that links a USB DAB tuner to the app. It finds the tuner, opens it
 * as a CDC-ACM serial port at 115200 baud and starts USB audio through USBAudio. Commands arrive
 * as EventMail flags in MailBox and leave through send, sendExData or sendAreaData, each of which
 * stamps a rolling packet number and a trailing checksum into a command array before writing it.
 * Replies are rebuilt into frames by onNewData and mailed to MainActivity. USBMonitor connect
 * events drive connect, serial errors and detaches close MainActivity and call disconnect, and
 * audio focus from SourceManager gates capture and the media-button session.
 */
package com.dalnelix.dab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import au.id.jms.usbaudio.USBAudio;

import com.callera.eventlibrary.EventMail;
import com.callera.eventlibrary.EventMailer;
import com.callera.eventlibrary.IEventReceiver;
import com.dalnelix.dab.radio.RadioStation;
import com.dalnelix.usbserial.driver.CdcAcmSerialDriver;
import com.dalnelix.usbserial.driver.UsbSerialDriver;
import com.dalnelix.usbserial.driver.UsbSerialPort;
import com.dalnelix.usbserial.util.SerialInputOutputManager;
import com.dalnelix.util.DabLog;
import com.dalnelix.util.DeviceFilter;
import com.dalnelix.util.SourceManager;
import com.dalnelix.util.USBMonitor;
import com.dalnelix.util.Utils;

import java.io.IOException;
import java.util.Arrays;

// 数字媒体广播

public class DabService extends Service implements IEventReceiver ,SerialInputOutputManager.Listener,SourceManager.ISourceStatusListener {

    static final String TAG = DabService.class.getSimpleName();

    private enum UsbPermission {Unknown, Requested, Granted, Denied}
    /**
     * Action of the broadcast PendingIntent that connect hands to UsbManager when it asks for
     * permission.
     */
    private static final String INTENT_ACTION_GRANT_USB = "com.callera.eventlibrary.GRANT_USB";
    /**
     * Timeout for each serial write in the send methods; a write that fails or times out throws
     * and is handled by onRunError.
     */
    private static final int WRITE_WAIT_MILLIS = 2000;
    private static final int READ_WAIT_MILLIS = 2000;
    /**
     * Static, so it is shared across instances. Set to the flag of the last activity lifecycle
     * mail, and starts at FLAG_ACTIVITY_RESUME.
     */
    public static int mainActivityStatus = MailFlag.FLAG_ACTIVITY_RESUME;

    /**
     * Control block of a device that has a USB audio class interface, stored by onConnect and
     * passed to USBAudio.initAudio once the serial link is up.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock;

    private USBMonitor mUSBMonitor;
    private UsbSerialPort usbSerialPort;
    /**
     * Only ever moved from Unknown to Requested, in connect, so this service instance asks for the
     * permission dialog at most once.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private SerialInputOutputManager usbIoManager;
    /**
     * Set true only after the port is opened and the reader started; the send methods drop
     * commands while it is false, and connect returns early while it is true.
     */
    private boolean connected = false;
    /**
     * Sequence number written into byte 2 of each outgoing command; it counts 0 to 255 and then
     * wraps back to 0.
     */
    private int nPacketNum = 0;

    /**
     * Holds received bytes not yet consumed as whole frames; it starts at 8192 bytes, and
     * onNewData enlarges it when a chunk would not fit but never shrinks it.
     */
    private byte dataBuf[];
    /**
     * Count of valid bytes at the start of dataBuf.
     */
    private int dataBufSize;

    private USBAudio mUsbAudio = null;

    private static MediaSession mMediaSession;
    private final SourceManager mSourceManager = new SourceManager();
    /**
     * Player for the silent raw resource; started when the media-button session is registered, and
     * stopped and prepared again when it is removed.
     */
    private MediaPlayer mediaPlayer;

    private String notificationId = "serviceid";// 唯一的通知通道的id。
    private String notificationName = "servicename";// 通知通道

    @Override
    public void onCreate() {
        super.onCreate();
        DabLog.LOGD(TAG, "onCreate");
        EventMailer.getInstance().register(this);

        dataBuf = new byte[8192];
        dataBufSize = 0;
        System.loadLibrary("usb100");
        mUsbAudio = new USBAudio();

        // 监视USB插拔
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        mUSBMonitor.setDeviceFilter(DeviceFilter.getDeviceFilters(this, R.xml.device_filter));
        // Once registered, the monitor can report a device whose onConnect calls connect, so
        // dataBuf and mUsbAudio are created before this point.
        mUSBMonitor.register();

        mMediaSession = null;
        // MediaPlayer.create returns an already prepared player, so registerMediaButton can start
        // it directly.
        mediaPlayer = MediaPlayer.create(this,R.raw.silent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0的后台运行限制是启动service时必须调用前台调用startForeground
            this.showNotification();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        DabLog.LOGD(TAG, "showNotification");
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeating this on every start is allowed.
            NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = this.getNotification();
        // Notification id 1; startForeground needs a nonzero id, and stopForeground(true) in
        // disconnect and onDestroy removes this notification.
        this.startForeground(1, notification);
    }

    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Dab+")
                .setContentText("Dab+ is running");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(notificationId);// 8.0需要设置这个渠道id，否则不显示通知
        }

        //创建notification
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DabLog.LOGD(TAG, "onDestroy");
        mUSBMonitor.unregister();
        if (usbIoManager != null) {
            // The listener is cleared before stop so the stopping reader no longer calls onNewData
            // or onRunError, which would mail MainActivity and run disconnect.
            usbIoManager.setListener(null);
            usbIoManager.stop();
            usbIoManager = null;
        }
        DabLog.LOGD(TAG, "onDestroy ======11");
        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {
            }
            usbSerialPort = null;
        }

        DabLog.LOGD(TAG, "onDestroy ======22");
        if(mUsbAudio != null) {
            // closeAudio runs only when USBAudio reports that it was initialised, which connect
            // does only after the serial port opened.
            if (mUsbAudio.isInitUSBAudio()) {
                mUsbAudio.closeAudio();
            }
            mUsbAudio = null;
        }

        EventMailer.getInstance().unregisterReceiver(this);
        stopForeground(true);
        DabLog.LOGD(TAG, "onDestroy end");
        // Ends the whole process instead of leaving it alive after the service; static state such
        // as mainActivityStatus and mMediaSession goes with it.
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 收邮件
    @Override
    public void MailBox(EventMail mail) {
        // Payloads are read under FLAG_CMD_DAB_INFO_OBJ (RadioStation) and FLAG_CMD_AREA_VALUE
        // (Integer).
        switch (mail.getFlag()) {
            // When the activity finishes and focus is already lost, the service shuts itself down
            // through onSourceExit(true); otherwise it only releases its audio source through
            // SourceManager.
            case MailFlag.FLAG_ACTIVITY_FINISH:
                mainActivityStatus = MailFlag.FLAG_ACTIVITY_FINISH;
                if(mSourceManager.isAudioFocusLoss()) {
                    this.onSourceExit(true);
                } else {
                    mSourceManager.unregisterSource(true);
                }
                break;
            case MailFlag.FLAG_ACTIVITY_PAUSE:
                mainActivityStatus = MailFlag.FLAG_ACTIVITY_PAUSE;
                break;
            // On resume after a focus loss, the source and the media-button session are registered
            // again before the tuner is asked to send all of its information.
            case MailFlag.FLAG_ACTIVITY_RESUME:
                if(mSourceManager.isAudioFocusLoss()) {
                    mSourceManager.registerSource(this, this, 0);
                    registerMediaButton();
                }
                mainActivityStatus = MailFlag.FLAG_ACTIVITY_RESUME;
                send(Utils.requestAllInfo);
                break;
            // Releases the audio source without the true flag that the finish path passes.
            case MailFlag.FLAG_CMD_STOP_SOURCE:
                mSourceManager.unregisterSource(false);
                break;
            // The next and previous mails map to TUNEDOWN and TUNEUP, while the _KEY variants
            // below map to SEEKDOWN and SEEKUP.
            case MailFlag.FLAG_CMD_MEDIA_NEXT:
                send(Utils.TUNEDOWN);
                break;
            case MailFlag.FLAG_CMD_MEDIA_PREVIOUS:
                send(Utils.TUNEUP);
                break;
            // Capture starts only while this app holds audio focus; connect mails this flag to the
            // service itself when focus is held.
            case MailFlag.FLAG_CMD_MEDIA_PLAY:
                if(!this.mSourceManager.isAudioFocusLoss()) {
                    mUsbAudio.startCapture();
                }
                break;
            case MailFlag.FLAG_CMD_MEDIA_PAUSE_TO_PLAY:
                mUsbAudio.play();
                break;
            case MailFlag.FLAG_CMD_MEDIA_PLAY_TO_PAUSE:
                mUsbAudio.pause();
                break;
            case MailFlag.FLAG_CMD_MEDIA_NEXT_KEY:
                send(Utils.SEEKDOWN);
                break;
            case MailFlag.FLAG_CMD_MEDIA_PREVIOUS_KEY:
                send(Utils.SEEKUP);
                break;
            // Opens the tuner; connect ignores this mail while a link is already up.
            case MailFlag.FLAG_INIT_DAB:
                connect();
                break;
            case MailFlag.FLAG_CMD_AS:
                send(Utils.AS);
                break;
            case MailFlag.FLAG_CMD_STOPAS:
                send(Utils.cancelAS);
                break;
            case MailFlag.FLAG_CMD_REQ_LIST:
                send(Utils.requestList);
                break;
            case MailFlag.FLAG_CMD_FAVOR_SET:
            {
                // The station must be present under FLAG_CMD_DAB_INFO_OBJ; when connected,
                // sendExData reads its cid, sid and mode flags into the command.
                RadioStation selectRadio = (RadioStation)mail.getData(MailFlag.FLAG_CMD_DAB_INFO_OBJ);
                sendExData(Utils.favorSet,selectRadio);
                break;
            }
            case MailFlag.FLAG_CMD_FAVOR_SET_CANCEL:
            {
                RadioStation selectRadio = (RadioStation)mail.getData(MailFlag.FLAG_CMD_DAB_INFO_OBJ);
                sendExData(Utils.cancelFavorSet,selectRadio);
                break;
            }
            case MailFlag.FLAG_CMD_SELECT_PLAY:
            {
                RadioStation selectRadio = (RadioStation)mail.getData(MailFlag.FLAG_CMD_DAB_INFO_OBJ);
                sendExData(Utils.playSelect,selectRadio);
                break;
            }
            case MailFlag.FLAG_CMD_BAND:
                send(Utils.BAND);
                break;
            case MailFlag.FLAG_CMD_REQ_PLAY_INFO:
                send(Utils.requestPlayInfo);
                break;
            case MailFlag.FLAG_CMD_REQ_TEXT:
                send(Utils.requestText);
                break;
            case MailFlag.FLAG_CMD_REQ_ALL_INFO:
                send(Utils.requestAllInfo);
                break;
            case MailFlag.FLAG_CMD_AS_LONG:
                send(Utils.AS_LONG);
                break;
            case MailFlag.FLAG_CMD_SELECT_AREA:
            {
                // Unboxing requires FLAG_CMD_AREA_VALUE to be present, or a NullPointerException is
                // thrown.
                int areaIndex = (Integer)mail.getData(MailFlag.FLAG_CMD_AREA_VALUE);
                sendAreaData(Utils.areaSelect,areaIndex);
                break;
            }
            case MailFlag.FLAG_CMD_SET_BG:
                send(Utils.KEYBG);
                break;
            case MailFlag.FLAG_CMD_SET_TA:
                send(Utils.KEYTA);
                break;
            default:
                break;
        }
    }

    // 和校验
    private byte getCheckSum(byte[]bData)
    {
        // Sums the bytes from index 5 up to the second-to-last as unsigned values and returns the
        // two's-complement negation cut to one byte, so those bytes plus the checksum total 0 mod
        // 256. The 5-byte header and the last byte are left out, so the same method checks
        // incoming frames and fills the last byte of outgoing ones. Example: payload 0x01 0x02
        // sums to 3, and ~3+1 = -3 gives 0xFD.
        byte checkData = 0;
        int nDatas = 0;

        // For an array shorter than 7 bytes the loop does not run and the result is 0.
        for(int i=5;i<bData.length-1;i++) {
            nDatas += bData[i] & 0xff;
        }
        checkData = (byte) ((~nDatas) + 1);
        return checkData;
    }

    /**
     * Rebuilds frames from a serial stream that can split or merge them. Each frame starts with
     * 0xFA 0x55, has a packet number at byte 2 and a big-endian length at bytes 3-4 that counts
     * everything after the 5-byte header. Each whole frame is mailed to MainActivity with
     * FLAG_RECEIVE_DATA; bytes that may still start a frame are kept for the next call.
     */
    @Override
    public void onNewData(byte[] data)
    {
        DabLog.LOGD(TAG, "receive data:" + Utils.bytesToHexString(data,0,data.length,true));

        // Grows the buffer to exactly the size needed; Arrays.copyOf keeps the dataBufSize
        // unconsumed bytes in place.
        if (dataBufSize + data.length > dataBuf.length) {
            dataBuf = Arrays.copyOf(dataBuf, dataBufSize + data.length);
        }
        System.arraycopy(data,0,dataBuf,dataBufSize,data.length);
        dataBufSize += data.length;
        DabLog.LOGD(TAG, "dataBuf:" + Utils.bytesToHexString(dataBuf,0,dataBufSize,true));
        int i = 0;
        // A position is tried only when bytes i through i+5 exist, that is, a full header plus at
        // least one byte; bytes that do not start the 0xFA 0x55 marker are stepped over and
        // dropped later.
        for(i=0;i+5<dataBufSize;i++) {
            if ((dataBuf[i]&0xff) == 0xfa && (dataBuf[i+1]&0xff) == 0x55) {
                // Example: length bytes 0x00 0x03 give len 3, so the whole frame is 8 bytes.
                int len = ((dataBuf[i+3]&0xff)<<8) + (dataBuf[i+4]&0xff);
                byte data_all[] = new byte[len + 5];// 5为 帧头 2 pnum 1 reqLen 2 长度
                DabLog.LOGD(TAG, "cmd data cmdLength:" + data_all.length+" dataBufSize"+dataBufSize);
                // An incomplete frame stops the scan with i at its marker, so the trim below keeps
                // it whole for the next chunk; for example, 6 buffered bytes of an 8-byte frame
                // leave i at 0 and all 6 bytes are kept.
                if(i+data_all.length > dataBufSize) {
                    break;
                }
                data_all = subByte(dataBuf,i,data_all.length);
                DabLog.LOGD(TAG, "cmd data:" + Utils.bytesToHexString(data_all,0,data_all.length,true));
                boolean isCheckSum = false; //true is error
                // A bad checksum does not drop the frame; the frame is still mailed, with the flag
                // telling the receiver.
                if(data_all[data_all.length-1] != getCheckSum(data_all)) {
                    isCheckSum = true;
                }
                // send mail to mainactivity
                EventMail mail = new EventMail();
                mail.setFlag(MailFlag.FLAG_RECEIVE_DATA);
                mail.setAddress_className(MainActivity.class.getName());
                mail.putData(MailFlag.FLAG_RECEIVE_DATAS, data_all);
                mail.putData(MailFlag.FLAG_RECEIVE_DATA_CHECKSUM,isCheckSum);
                EventMailer.getInstance().sendMail(mail);
                // Jumps to the frame's last byte so that the loop's i++ lands just after it; for
                // an 8-byte frame at index 0 the next scan starts at 8.
                i += data_all.length-1;
            }
        }

        // Drops everything before i, both consumed frames and skipped bytes. When the loop ran out
        // instead of breaking, at most the last 5 bytes are kept as a possible partial header.
        // Example: 8 buffered bytes forming one frame give i = 8 and nothing is kept.
        dataBufSize = dataBufSize - i;
        DabLog.LOGD(TAG, "dataBuf to i:" + i+" dataBufSize:"+dataBufSize);

        // Moves the kept bytes to the front through a temporary copy; the length of dataBuf does
        // not change.
        byte dataBufTmp[] = new byte[dataBufSize];
        System.arraycopy(dataBuf,i,dataBufTmp,0,dataBufSize);
        System.arraycopy(dataBufTmp,0,dataBuf,0,dataBufSize);

        if(dataBufSize>0)
            DabLog.LOGD(TAG, "dataBuf 00:" + Utils.bytesToHexString(dataBuf,0,dataBufSize,true));
    }

    /**
     * Returns a new array holding count bytes of input starting at begin; System.arraycopy throws
     * IndexOutOfBoundsException if that range runs past input, and onNewData rules this out with
     * its length check first.
     */
    public byte[] subByte(byte[] input, int begin, int count) {
        DabLog.LOGD(TAG,"begin="+begin+"   count="+count);
        byte[] bt = new byte[count];
        System.arraycopy(input, begin, bt, 0, count);

        return bt;
    }

    /**
     * Called by the serial reader when it fails and by the send methods when a write throws;
     * MainActivity is told to close before disconnect ends the process.
     */
    @Override
    public void onRunError(Exception e) {
        DabLog.LOGD(TAG, "onRunError======");
        EventMail mail = new EventMail();
        mail.setFlag(MailFlag.FLAG_CLOSE_ACTIVITY);
        mail.setAddress_className(MainActivity.class.getName());
        EventMailer.getInstance().sendMail(mail);
        disconnect();
    }
    private void connect() {
        DabLog.LOGD(TAG,"connect start======");
        // onConnect and FLAG_INIT_DAB can both call connect, and this check stops a second open
        // while the link is up.
        if (connected) {
            DabLog.LOGD(TAG, "have one device connected return");
            return;
        }
        UsbDevice device = null;

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

        // Picks the tuner by one of two fixed vendor and product id pairs; if several devices
        // match, the last one listed is used.
        for(UsbDevice v : usbManager.getDeviceList().values()) {
            DabLog.LOGD(TAG, "VID:" + v.getVendorId() +" PID:" + v.getProductId());
            if((v.getVendorId() == 0x2e88 && v.getProductId() == 0x4605) || (v.getVendorId() == 0x483 && v.getProductId() == 0x5740))
                device = v;
        }
        if(device == null) {
            DabLog.LOGD(TAG, "connection failed: device not found");
            return;
        }
        UsbSerialDriver driver = new CdcAcmSerialDriver(device);
        usbSerialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // With no connection and no permission on the first try, permission is requested and
        // connect returns; connect has to be called again to go on after the user answers.
        if(usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        DabLog.LOGD(TAG,"connect start======44");
        // Reached when a later attempt still has no connection, or when the device could not be
        // opened although permission was granted; both cases only log.
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                DabLog.LOGD(TAG, "connection failed: permission denied");
            else
                DabLog.LOGD(TAG,"connection failed: open failed");
            return;
        }
        DabLog.LOGD(TAG,"connect start======55");
        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // After start, the manager reads the port in the background and hands data to
            // onNewData and errors to onRunError of this service.
            usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
            usbIoManager.start();
            connected = true;
            // Addressed to this service, whose MailBox answers FLAG_CMD_REQ_ALL_INFO by sending
            // requestAllInfo to the device.
            EventMailer.getInstance().sendMail(DabService.class.getName(),MailFlag.FLAG_CMD_REQ_ALL_INFO);
        } catch (Exception e) {
            Log.e(TAG, "connection failed: " + e.getMessage());
            disconnect();
        }

        if(connected) {
            // Audio is set up from the control block stored by onConnect, and only once the serial
            // link is up.
            mUsbAudio.initAudio(mCtrlBlock);
        }

        if(!mSourceManager.isAudioFocusLoss()) { // 有焦点的情况，通知自己开始采集音频
            EventMailer.getInstance().sendMail(DabService.class.getName(),MailFlag.FLAG_CMD_MEDIA_PLAY);
        }
    }

    private void disconnect() {

        DabLog.LOGD(TAG,"disconnect ======00");
        // Cleared first so that the send methods drop any command that arrives during teardown.
        connected = false;
        // The audio source and the media-button session are released before the serial side is
        // closed.
        mSourceManager.unregisterSource(true);
        unregisterMediaButton();
        if (usbIoManager != null) {
            usbIoManager.setListener(null);
            usbIoManager.stop();
            usbIoManager = null;
        }
        DabLog.LOGD(TAG,"disconnect ======11");
        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {

            }
            usbSerialPort = null;
        }
        stopForeground(true);
        DabLog.LOGD(TAG,"disconnect ======22");
        // Ends the process here, so the service does not go on running after the tuner link is
        // lost.
        System.exit(0);

        if(mUsbAudio != null) {
            mUsbAudio.closeAudio();
            mUsbAudio = null;
        }
        DabLog.LOGD(TAG,"disconnect ======33");
    }

    private void sendExData(byte[] dataSend, RadioStation radioStation) {
        if(!connected) {
            DabLog.LOGD(TAG, "not connected =====");
            return;
        }
        // Writes into the caller's command array in place, so the shared Utils array keeps the
        // last packet number, station fields and checksum until it is next used.
        dataSend[2] = (byte) nPacketNum;
        nPacketNum = (nPacketNum + 1) % 256;
        // Mode in bits 5-6 and the cid's high nibble in bits 0-3, as in the tuner's list entries.
        dataSend[7] = (byte) ((radioStation.getcid()/256&0xf) | radioStation.mode_flags_bit<<5);
        // Example: cid 0x1234 with mode_flags_bit 1 gives byte 7 = 0x20 | 0x2 = 0x22 and byte 8 =
        // 0x34.
        dataSend[8] = (byte)(radioStation.getcid()&0xff);
        // Bytes 9 and 10 hold the low 16 bits of sid, big-endian; sid 0x1234 gives 0x12 then 0x34.
        dataSend[9] = (byte) (radioStation.getsid()/256&0xff);
        dataSend[10] = (byte) (radioStation.getsid()&0xff);
        // The checksum is computed last because it covers bytes 5 onward, including the station
        // fields just written.
        dataSend[dataSend.length-1] = getCheckSum(dataSend);
        try {
            usbSerialPort.write(dataSend, WRITE_WAIT_MILLIS);
            DabLog.LOGD(TAG, "send data:" + Utils.bytesToHexString(dataSend,0,dataSend.length,true));
        } catch (Exception e) {
            onRunError(e);
        }
    }

    private void sendAreaData(byte[] dataSend, int areaIndex) {
        if(!connected) {
            DabLog.LOGD(TAG, "not connected =====");
            return;
        }

        dataSend[2] = (byte) nPacketNum;
        nPacketNum = (nPacketNum + 1) % 256;
        // Only the low 8 bits of areaIndex are sent; 3 becomes 0x03 and 256 becomes 0x00.
        dataSend[7] = (byte) areaIndex;

        dataSend[dataSend.length-1] = getCheckSum(dataSend);
        try {
            usbSerialPort.write(dataSend, WRITE_WAIT_MILLIS);
            DabLog.LOGD(TAG, "send data:" + Utils.bytesToHexString(dataSend,0,dataSend.length,true));
        } catch (Exception e) {
            onRunError(e);
        }
    }

    private void send(byte[] dataSend) {
        if(!connected) {
            DabLog.LOGD(TAG, "not connected 00=====");
            return;
        }
        // Only the packet number and the checksum change; the rest of the Utils command is sent as
        // stored.
        dataSend[2] = (byte) nPacketNum;
        nPacketNum = (nPacketNum+1)%256;
        dataSend[dataSend.length-1] = getCheckSum(dataSend);
        try {
            usbSerialPort.write(dataSend, WRITE_WAIT_MILLIS);
            DabLog.LOGD(TAG, "send data:" + Utils.bytesToHexString(dataSend,0,dataSend.length,true));
        } catch (Exception e) {
            onRunError(e);
        }
    }


    /******** USB audio ********/
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            DabLog.LOGD(TAG, "onAttach");
            // Permission is requested for each device that USBMonitor reports as attached.
            mUSBMonitor.requestPermission(device);
        }

        @Override
        public void onDettach(UsbDevice device) {
            DabLog.LOGD(TAG,"onDettach");
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            DabLog.LOGD(TAG, "onConnect: " + device);
            // Stores the control block only when the device has an interface of USB class 1, the
            // audio class, and stops at the first such interface.
            for(int j=0;j<device.getInterfaceCount();j++)
            {
                if (device.getInterface(j).getInterfaceClass() == 1) {
                    //USBAudio only this interface
                    mCtrlBlock = ctrlBlock;
                    break;
                }
            }
            try {
                // Waits 100 ms on the calling thread before connect; an interrupt is only printed,
                // and connect still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Called for every connected device, but connect opens only the tuner ids it knows and
            // returns early once connected.
            connect();
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            DabLog.LOGD(TAG, "onDisconnect: " + device);

            // FLAG_CLOSE_ACTIVITY is sent to MainActivity, the same mail onRunError sends.
            EventMail mail = new EventMail();
            mail.setFlag(MailFlag.FLAG_CLOSE_ACTIVITY);
            mail.setAddress_className(MainActivity.class.getName());
            EventMailer.getInstance().sendMail(mail);

            disconnect();
        }

        @Override
        public void onCancel(UsbDevice device) {
            DabLog.LOGD(TAG, "onCancel: " + device);
        }
    };

    // media button
    public void registerMediaButton() {

        // Any existing session is deactivated, released and replaced. mMediaSession is static, so
        // only one session is held at a time.
        DabLog.LOGD(TAG, "registerMediaButton");
        mediaPlayer.start();
        if (null != mMediaSession)
        {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }


        mMediaSession = new MediaSession(this, "com.dalnelix.dab");
        mMediaSession.setActive(true);
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 10);
        mMediaSession.setPlaybackState(stateBuilder.build());
        // FLAG_HANDLES_MEDIA_BUTTONS lets the callback below receive media key intents.
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mMediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent)
            {
                String action = mediaButtonIntent.getAction();
                DabLog.LOGD(TAG, "onMediaButtonEvent - action: " + action);
                if(action.equals(Intent.ACTION_MEDIA_BUTTON))
                {
                    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (null != keyEvent)
                    {
                        int keyCode = keyEvent.getKeyCode();

                        // Only the key-up of previous or next sends a command, so each press sends
                        // once; previous maps to KEYUP and next to KEYDOWN.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                                {
                                    send(Utils.KEYUP);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                                {
                                    send(Utils.KEYDOWN);
                                }
                                break;
                        }
                        // Any media-button intent with a key event is consumed here, including
                        // keys other than previous and next, which do nothing.
                        return true;
                    }
                }

                // Intents that are not media buttons, or that have no key event, go to the default
                // handling.
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

        });//end callback
    }

    public void unregisterMediaButton() {
        DabLog.LOGD(TAG, "unregisterMediaButton");
        mediaPlayer.stop();
        // A stopped player must be prepared again before registerMediaButton can start it.
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != mMediaSession)
        {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }
    @Override
    public void onSourceExit(boolean totalExit)
    {
        // Capture and the media-button session stop whenever the source exits; with totalExit the
        // silent player is also released and stopSelf leads to onDestroy.
        if(mUsbAudio != null)
            mUsbAudio.stopCapture();
        unregisterMediaButton();
        DabLog.LOGD(TAG, "onSourceExit end " + totalExit);
        if (totalExit) {
            mediaPlayer.release();
            stopSelf();
        }
    }

    @Override
    public void onAudioFocusChanged(int focusChange) {
    }

    @Override
    public void onPlayStatusChanged(boolean running)
    {

        // Capture follows the source's play state only while the tuner link is up; calls before
        // connect or after disconnect do nothing.
        if(mUsbAudio != null && connected) {
            if (running) {
                mUsbAudio.startCapture();
            } else {
                mUsbAudio.stopCapture();
            }
        }
    }
}
