/*
 * MainActivity is the full-screen player screen of the radio app. It asks the application to start
 * the service, then talks to DabService only by sending EventMailer mails. Raw byte messages come
 * back through MailBox, and onDataChange decodes them by the type byte at index 5 into station
 * lists, the current station, texts, signal level, a progress bar and slideshow images. Static
 * lists hold the station list being built and one copy per band. The Handler callback runs timed
 * jobs such as creating the version dialog and repeating scans, and two pop-up lists hide
 * themselves through countdown threads.
 */
package com.dalnelix.dab;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callera.eventlibrary.EventMail;
import com.callera.eventlibrary.EventMailer;
import com.callera.eventlibrary.IEventReceiver;
import com.dalnelix.dab.radio.RadioStation;
import com.dalnelix.ui.AreaListAdapter;
import com.dalnelix.ui.StationListAdapter;
import com.dalnelix.ui.StationListAdapterT;
import com.dalnelix.ui.StationListLayoutManager;
import com.dalnelix.util.BlurUtil;
import com.dalnelix.util.DabLog;
import com.dalnelix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity implements IEventReceiver,View.OnClickListener {

    /**
     * Tag passed to DabLog for this class's log lines.
     */
    public static final String TAG = "MainActivity";

    /**
     * Message.what codes for the Handler callback. They must stay distinct, because the callback
     * tells jobs apart only by switching on these values.
     */
    private static final int DELAYTHREAD = 0;
    private static final int DISDIALOG = 1;
    private static final int MCUVALUE = 2;
    private static final int DIALOGSHOW = 4;
    private static final int UNLOCKCODE = 8;
    private static final int CLEARCLICKCOUNT = 16;
    private static final int UPDATETIME = 15;

    /**
     * PRESET_SCAN re-posts itself every 4 seconds while playFragment.searchList() returns true,
     * and stopScan cancels any pending one.
     */
    private static final int PRESET_SCAN = 17;
    private boolean asflag = true;
    /**
     * Set only through setPresetStatus: true while preset-scan messages keep repeating, false once
     * searchList reports no more or stopScan runs.
     */
    private boolean flag_scan = false;
    /**
     * Static, so it outlives this activity. MCUVALUE messages and type 0x27 data overwrite it, and
     * the version dialog shows it.
     */
    private static String mcuText;
    private String appText;

    /**
     * Returned as-is by getListInfos, and cleared when FLAG_CLOSE_ACTIVITY arrives.
     */
    public static List<DabListInfo> datas = new ArrayList<>();
    /**
     * radioStationsDataS is the working list that type 0x21 messages fill and a band change
     * empties. The AM, FM and DAB lists are copies of it, taken when a 0x21 message carries its
     * end bit. They are static, so they survive a new activity instance.
     */
    public static List<RadioStation> radioStationsDataS = new ArrayList<>();
    public static List<RadioStation> radioStationsDataFM = new ArrayList<>();
    public static List<RadioStation> radioStationsDataAM = new ArrayList<>();
    public static List<RadioStation> radioStationsDataDAB = new ArrayList<>();

    /**
     * Returned by getDabPlayInfo and reset to null when FLAG_CLOSE_ACTIVITY arrives.
     */
    private static DabPlayInfo mdabPlayInfo = null;
    /**
     * A 64 KiB buffer where slideshow chunks from type 0x25 messages are joined. bitmapint is the
     * next write offset into it. A chunk that would run past the end is dropped and the image is
     * marked bad.
     */
    private static byte[] bitmap = new byte[1024*64];
    private static int bitmapint = 0;

    public static boolean showPlayFragment = true;

    private TextView mcuTextView;
    private TextView appTextView;
    private CheckBox chkSaveLog;

    // List here which permissions you need
    private String[] permissions = new String[]
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    private Guideline guideline;

    /**
     * Asked by the PRESET_SCAN job whether scanning should go on.
     */
    private PlayFragment playFragment = new PlayFragment();

    private Handler handler;

    /**
     * Signal level from type 0x24, sub-type 0 messages. Levels 0 to 6 pick their own icon, and
     * every other value shows level 6.
     */
    private int nSignal = 0;

    /**
     * Area index, set from type 0x28 messages or when the user taps an area. showAreaList uses it
     * to highlight the row.
     */
    private int nFMArea = 0;

    /**
     * Counts taps on the slideshow image. CLEARCLICKCOUNT sets it back to zero 1 second after the
     * last tap.
     */
    private int nClickCount = 0;

    /**
     * Holds the last result of getCurrentChnnelIndex, written each time a navigation method runs.
     */
    private int indexStation = -1;

    /**
     * True when any chunk of the current slideshow image failed its checksum or bounds check. It
     * is reset by the first chunk of the next image, and while it is set the finished image is not
     * shown.
     */
    private static boolean bitmapCheckSumError = false;
    private RelativeLayout stationListLayout;
    /**
     * Mirrors whether the station list is showing, so the list button and taps on the main content
     * know whether to show or hide it.
     */
    private boolean station_list_enabled = false;
    /**
     * Volatile because the timer thread counts it down while the UI thread sets it to 50 or 0.
     * Each unit is one 100 ms tick.
     */
    private volatile int station_list_sec_to_hide = 0;
    // The one timer thread that counts the station list down; an older one ends without hiding.
    private volatile Thread stationListTimer;
    /**
     * Countdown for the area list in 100 ms ticks. It starts at 60, about 6 seconds, and scrolling
     * sets it back to 60.
     */
    private int area_list_sec_to_hide = 0;
    private ImageView ivMainBg, ivHeart;
    private CircleImageView ivLogo;
    private ImageButton btnPlayAndPause;
    private android.app.AlertDialog versionDialog;
    private View versionView;
    private android.app.AlertDialog.Builder versionDialogBuilder;

    /**
     * Band taken from bits 5 and 6 of byte 6 in type 0x22 messages, so it is 0 to 3. 0 selects the
     * AM list, 1 the FM list and any other value the DAB list.
     */
    private int mCurMode = 0;

    private ImageView ivSLS;
    private RecyclerView stationListRecyclerView;
    private StationListLayoutManager stationListLayoutManager;
    private StationListLayoutManager areaListLayoutManager;
    private StationListLayoutManager stationListLayoutManager2;
    private StationListAdapter stationListAdapter;
    private StationListAdapterT stationListAdapterT;
    private RelativeLayout areaListLayout;
    private RecyclerView areaListRecyclerView;
    private RecyclerView stationListRecyclerView2;
    private AreaListAdapter areaListAdapter;
    private ImageButton btnSignal;
    private ImageButton btnFavorite;
    private AppCompatTextView tvMode;
    private AppCompatTextView tvPty;
    private AppCompatTextView tvName;
    private AppCompatTextView tvRadioState;
    private TextView tvServiceName;
    private TextView tvMsg;
    private static RadioStation currentStation=null;
    private ProgressBar pbAs;

    /**
     * blurRadius and scaleRatio are passed to BlurUtil.doBlur for every blurred background.
     * resourceId holds the drawable that a queued runnable decodes for the background, and it is
     * read when that runnable runs.
     */
    private int blurRadius = 10;
    private int scaleRatio = 20;
    private int resourceId = 0;

    /**
     * When true, both station lists show nine fixed sample stations and initView fills the text
     * views with sample text.
     */
    private boolean testUi = false;
    /**
     * Starts true, matching a play/pause button that begins by offering pause.
     */
    private boolean playing =true;

    /**
     * Rounds dp times screen density. For example, at density 1.5, 320 dp gives 480 px, and 173.3
     * dp gives 259.95, which rounds to 260.
     */
    public int dpToPx(float dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DabLog.LOGD(TAG,"onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDabApplication().startDabService();

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display size, system bar areas included, and this size is
        // used below for the wide-screen check.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int mWidth = dm.widthPixels;
        int mHeight = dm.heightPixels;
        DabLog.LOGD("MainActivity", "onCreate "+mWidth+"x"+mHeight);

        setContentView(R.layout.activity_main);

        stationListAdapter = new StationListAdapter(this);
        // Called when a favourite is toggled on a card in the vertical list. It sends the new
        // state and the station to DabService. If the station is the one playing, it copies the
        // flag onto currentStation and the heart button. It also refreshes the horizontal list.
        stationListAdapter.setFavoriteUpdateCallback(new StationListAdapter.StationCardCb() {

                    @Override
                    public void onFavoriteUpdate(RadioStation station) {
                        if(station!=null){
                            EventMail eventMail = new EventMail();
                            if(station.is_favorite){
                                eventMail.setFlag(MailFlag.FLAG_CMD_FAVOR_SET);
                            }else{
                                eventMail.setFlag(MailFlag.FLAG_CMD_FAVOR_SET_CANCEL);
                            }
                            eventMail.setAddress_className(DabService.class.getName());
                            eventMail.putData(MailFlag.FLAG_CMD_DAB_INFO_OBJ,station);
                            EventMailer.getInstance().sendMail(eventMail);

                            // isSameStation decides the match, so the heart button changes only
                            // for the station that is playing.
                            if(RadioStation.isSameStation(currentStation,station)){
                                currentStation.is_favorite=station.is_favorite;
                                updateFavoriteImage(currentStation.is_favorite);
                            }
                            stationListAdapterT.onFavoriteChanged(station);
                        }
                        // Setting 50 restarts the 5-second countdown, so the list stays open while
                        // the user works in it.
                        station_list_sec_to_hide = 50;
                    }

                    @Override
                    public void onEvent() {
                        station_list_sec_to_hide = 50;
                    }
                }
        );
        stationListAdapterT = new StationListAdapterT(this);
        areaListAdapter = new AreaListAdapter(this);

        init();

        initView();

        // This is integer division. 1920x720 gives 2, so the guideline moves to 11 percent.
        // 1280x720 gives 1, so the layout default stays.
        if(mWidth/mHeight>=2){
            guideline = (Guideline) findViewById(R.id.player_controls_left_guideline);
            guideline.setGuidelinePercent(0.11f);
            DabLog.LOGD(TAG,"guideline set Percent 0.12");
        }

        EventMailer.getInstance().register(this);
        // The callback below handles every posted message on this thread's looper.
        handler = new Handler(callback);
        handler.sendEmptyMessageDelayed(DELAYTHREAD, 500);

        requestPermission();
    }

    private void init() {
        // Get version name
        appText = "1.00_240912";
        mcuText = "1.00_240912";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            appText = info.versionName;
            DabLog.LOGD(TAG, "Version Name:" + appText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        radioStationsDataS.clear();
    }

    /**
     * Looks up the views and wires every short click to onClick. Each long-press listener sends
     * its own mail directly and returns true, which consumes the press so the short click does not
     * also fire.
     */
    public void initView() {
        // Initialise background image

        ivMainBg = (ImageView) findViewById(R.id.iv_main_bg);
        ivHeart = (ImageView) findViewById(R.id.iv_small_heart);

        // Initialise DAB control buttons
        btnSignal = (ImageButton) findViewById(R.id.antenna_button);
        btnSignal.setOnClickListener(this);
        btnSignal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on the antenna sends FLAG_CMD_SET_TA, while a short press sends
                // FLAG_CMD_BAND.
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_SET_TA);
                return true;
            }
        });

        findViewById(R.id.home_button).setOnClickListener(this);

        btnFavorite = (ImageButton) findViewById(R.id.favorite_button);
        btnFavorite.setOnClickListener(this);
        btnFavorite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DabLog.LOGD(TAG, "nw btnFavorite onLongClick");
                // A long press on the heart sends FLAG_CMD_SET_BG instead of toggling the
                // favourite.
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_SET_BG);
               return true;
            }
        });

        findViewById(R.id.band_button).setOnClickListener(this);

        findViewById(R.id.skip_previous_button).setOnClickListener(this);
        findViewById(R.id.skip_previous_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DabLog.LOGD(TAG, "nw Long prev");
                // A long press sends the *_KEY flags. When MailBox receives those same flags, it
                // answers with onPrevious or onNext.
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_PREVIOUS_KEY);
                return true;
            }
        });

        findViewById(R.id.skip_next_button).setOnClickListener(this);
        findViewById(R.id.skip_next_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DabLog.LOGD(TAG, "nw Long next");
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_NEXT_KEY);
                return true;
            }
        });

        findViewById(R.id.list_button).setOnClickListener(this);
        findViewById(R.id.list_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DabLog.LOGD(TAG, "nw Long list");
                // A long press on the list button opens the area list, while a short press toggles
                // the station list.
                showAreaList();
                return true;
            }
        });

        findViewById(R.id.scan_button).setOnClickListener(this);
        findViewById(R.id.scan_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on scan sends FLAG_CMD_AS_LONG, while a short press sends
                // FLAG_CMD_AS.
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_AS_LONG);
                return true;
            }
        });

        btnPlayAndPause = (ImageButton) findViewById(R.id.play_and_pause_button);
        btnPlayAndPause.setOnClickListener(this);
        tvMode = (AppCompatTextView) findViewById(R.id.radio_mode_text);
        tvPty = (AppCompatTextView) findViewById(R.id.station_dab_pty);
        tvName = (AppCompatTextView) findViewById(R.id.channel_name);
        tvRadioState = (AppCompatTextView) findViewById(R.id.radio_state_txt);
        tvServiceName = (TextView) findViewById(R.id.service_name_text);
        tvServiceName.setSelected(true);
        tvMsg = (TextView) findViewById(R.id.msg_text);
        // The bar stays hidden or shown according to type 0x24, sub-type 1 messages. Only its
        // visibility changes later.
        pbAs = (ProgressBar)findViewById(R.id.seek_bar);
        pbAs.setProgress(0);
        ivSLS = (ImageView) findViewById(R.id.slideshow_image);
        ivSLS.setOnClickListener(this);
        ivLogo = (CircleImageView) findViewById(R.id.logo_r2d);
        // The logo is a square whose side is 108/600 of the screen's shorter side. For example, on
        // 1280x720: 720 * 108 / 600 = 129 px after integer division.
        ViewGroup.LayoutParams imgParams = ivLogo.getLayoutParams();
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        if (height > width) {
            height = width;
        }
        imgParams.height = height * 108 / 600;
        imgParams.width = imgParams.height;
        ivLogo.setLayoutParams(imgParams);

        initialiseStationListUi();

        // Turns the logo one full turn every 18 seconds, forever. The linear interpolator keeps
        // the speed steady across each turn.
        ObjectAnimator animator = ObjectAnimator.ofFloat(ivLogo, "rotation", 0.0f, 360.0f);
        animator.setDuration(18000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        if(testUi){
            updateStationListT();
            tvMode.setText("FM");
            tvPty.setText("sport");
            tvRadioState.setText("Stereo");
            tvName.setText("SZR 2");
            tvServiceName.setText("108.0 ZHz");
            tvMsg.setText("Shen Zhen lifestyle radio");
        }
    }

    /**
     * Sets up three RecyclerViews: the pop-up vertical station list, the pop-up area list and the
     * horizontal list that is always on screen. Scrolling either pop-up restarts its countdown. A
     * tap on the main content closes whichever pop-up is open.
     */
    public void initialiseStationListUi() {
        stationListLayoutManager = new StationListLayoutManager(this);
        // Auto-measure is off and each list reports a fixed size, so content changes do not make
        // the RecyclerView measure itself again.
        stationListLayoutManager.setAutoMeasureEnabled(false);
        stationListRecyclerView = (RecyclerView) findViewById(R.id.station_list);
        stationListRecyclerView.setHasFixedSize(true);
        stationListRecyclerView.setLayoutManager(stationListLayoutManager);
        stationListRecyclerView.setAdapter(stationListAdapter);
        stationListLayout = (RelativeLayout) findViewById(R.id.station_list_layout);
        stationListLayout.setVisibility(View.GONE);
        stationListRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                station_list_sec_to_hide = 50;
            }
        });

        areaListLayoutManager = new StationListLayoutManager(this);
        areaListLayoutManager.setAutoMeasureEnabled(false);
        areaListRecyclerView = (RecyclerView) findViewById(R.id.area_list);
        areaListRecyclerView.setHasFixedSize(true);
        areaListRecyclerView.setLayoutManager(areaListLayoutManager);
        areaListRecyclerView.setAdapter(areaListAdapter);
        areaListRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                area_list_sec_to_hide = 60;
            }
        });
        areaListLayout = (RelativeLayout) findViewById(R.id.area_list_layout);
        areaListLayout.setVisibility(View.GONE);

        LinearLayout main_content_layout = findViewById(R.id.main_content_layout);
        main_content_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (station_list_enabled) {
                    hideStationList();
                }
                if(areaListLayout.getVisibility() == View.VISIBLE){
                    hideAreaList();
                }
            }
        });

        // The horizontal list uses its own adapter, StationListAdapterT, which is refreshed by
        // updateStationListT and updateStationListTSelection.
        stationListLayoutManager2 = new StationListLayoutManager(this, RecyclerView.HORIZONTAL, false);
        stationListRecyclerView2 = (RecyclerView) findViewById(R.id.station_list2);
        stationListRecyclerView2.setHasFixedSize(true);
        stationListRecyclerView2.setLayoutManager(stationListLayoutManager2);
        stationListRecyclerView2.setAdapter(stationListAdapterT);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DabLog.LOGD(TAG,"onNewIntent");
    }

    /**
     * Tells DabService the screen is in the foreground. onPause sends the matching
     * FLAG_ACTIVITY_PAUSE.
     */
    @Override
    public void onResume() {
        super.onResume();
        DabLog.LOGD(TAG,"onResume");

        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_ACTIVITY_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DabLog.LOGD(TAG,"onPause");
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_ACTIVITY_PAUSE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DabLog.LOGD(TAG,"onDestroy");
        // Dropping all pending messages stops the self-repeating UNLOCKCODE and PRESET_SCAN jobs,
        // which would otherwise keep running after destruction. The receiver is then unregistered
        // so no more mails arrive here.
        handler.removeCallbacksAndMessages(null);
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_ACTIVITY_FINISH);
        EventMailer.getInstance().unregisterReceiver(MainActivity.this);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Finds the next favourite in radioStationsDataS in the given direction, wrapping around, and
     * stores the current index in indexStation. Example with five stations, current index 3 and
     * favourites at 1 and 4: up returns 4 and down returns 1. With only index 1 a favourite, up
     * checks 4 and then 0 to 2, and returns 1. If no favourite is found, it returns the current
     * station, or index 0 when there is none, so the list must not be empty.
     */
    public RadioStation getFavoriteRadioStation(boolean up) {
        boolean findF = false;
        indexStation = getCurrentChnnelIndex();
        int nextIndex=-1;
        if(up){
            for (int i = indexStation+1; i < radioStationsDataS.size(); i++) {
                if (radioStationsDataS.get(i).is_favorite) {
                    findF = true;
                    nextIndex = i;
                    break;
                }
            }
            if(!findF){
                for (int i = 0; i < indexStation; i++) {
                    if (radioStationsDataS.get(i).is_favorite) {
                        findF = true;
                        nextIndex = i;
                        break;
                    }
                }
            }
        }else{
            for (int i = indexStation-1; i >=0; i--) {
                if (radioStationsDataS.get(i).is_favorite) {
                    findF = true;
                    nextIndex = i;
                    break;
                }
            }
            if(!findF){
                for (int i = radioStationsDataS.size()-1; i >indexStation; i--) {
                    if (radioStationsDataS.get(i).is_favorite) {
                        findF = true;
                        nextIndex = i;
                        break;
                    }
                }
            }
        }

        if (findF) {
            return radioStationsDataS.get(nextIndex);
        } else {
            if (indexStation >= 0) return radioStationsDataS.get(indexStation);
            else return radioStationsDataS.get(0);
        }
    }

    /**
     * Steps one place with wrap-around. With four stations, up from index 3 gives 0 and down from
     * 0 gives 3. Without a current station it returns index 0, which needs a non-empty list.
     */
    public RadioStation getPlayRadioStation(boolean up) {
        boolean findF = false;
        indexStation = getCurrentChnnelIndex();
        if (indexStation >= 0) {
            findF = true;
        }
        if (findF) {
            int nextIndex=0;
            if (up) {
                nextIndex = indexStation + 1;
                if (nextIndex == radioStationsDataS.size()) nextIndex = 0;
            } else {
                nextIndex = indexStation - 1;
                if (nextIndex < 0) nextIndex = radioStationsDataS.size() - 1;
            }
            DabLog.LOGD("MainActivity", "nw indexStation="+indexStation+" i="+nextIndex);
            return radioStationsDataS.get(nextIndex);
        } else {
            return radioStationsDataS.get(0);
        }
    }

    public void updateFavoriteImage(boolean is_favorite) {
        if(is_favorite){
            btnFavorite.setImageResource(R.drawable.small_heart_red);
        }else{
            btnFavorite.setImageResource(R.drawable.small_heart_white);
        }
    }

    public void setPresetStatus(boolean scaning){
        flag_scan = scaning;
    }

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what!=UPDATETIME){
                DabLog.LOGD(TAG, "what="+msg.what);
            }

            switch (msg.what) {
                case DELAYTHREAD:
                    // Creates the version dialog views 500 ms after onCreate. DIALOGSHOW depends
                    // on them.
                    initVersionPopWindow();
                    break;
                case DISDIALOG:
                    asflag = true;
                    break;
                case MCUVALUE:
                    mcuText = (String) msg.obj;
                    DabLog.LOGD(TAG, "handler mcuText=" + mcuText);
                    break;
                case UNLOCKCODE:
                    EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MCU_UNLOCK);
                    // This message re-posts itself every second and sends FLAG_CMD_MCU_UNLOCK each
                    // time until it is removed.
                    handler.sendEmptyMessageDelayed(UNLOCKCODE, 1000);
                    break;
                case DIALOGSHOW:
                    // Each time the dialog opens, the checkbox is set from the
                    // persist.dab.save_log property. setChecked then fires its listener, which
                    // writes back the value that was just read.
                    DabLog.LOGD(TAG, "handler mcuText=" + mcuText + "    appText=" + appText);
                    mcuTextView.setText("MCU Version: " + mcuText);
                    appTextView.setText("APP Version: " + appText);
                    int save_log_switch = SystemProperties.getInt("persist.dab.save_log", 0);
                    chkSaveLog.setChecked(save_log_switch == 1);
                    versionDialog.show();
                    // The width and height are applied after show(), to the dialog's live window.
                    // copyFrom keeps every other attribute and only the size is overridden.
                    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                    windowParams.copyFrom(versionDialog.getWindow().getAttributes());
                    windowParams.width = dpToPx(320);
                    windowParams.height = dpToPx(173.3f);
                    versionDialog.getWindow().setAttributes(windowParams);
                    break;
                case CLEARCLICKCOUNT:
                    nClickCount = 0;
                    break;
                case PRESET_SCAN:
                    // searchList() decides whether to repeat. When it returns true, another check
                    // is queued 4 seconds later. When it returns false, the chain ends and the
                    // scan flag is cleared.
                    if(playFragment!=null ){
                        if(playFragment.searchList()) {
                            setPresetStatus(true);
                            handler.sendEmptyMessageDelayed(PRESET_SCAN, 4000);
                        }else{
                            setPresetStatus(false);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Called only from the station-list timer thread. It pre-decrements, so it returns the new
     * count, for example 50 becomes 49.
     */
    static int decrementStationListSecToHide(MainActivity activity) {
        return --activity.station_list_sec_to_hide;
    }

    /**
     * The area-list counterpart, called from the area-list thread. It does not return a value.
     */
    static void decrementAreaListSecToHide(MainActivity activity) {
        activity.area_list_sec_to_hide--;
    }

    private void showStationList() {
        // The list is rebuilt for the current band and the playing row is highlighted before the
        // list becomes visible. The fade-in keeps its final alpha because of fillAfter.
        updateStationList();
        updateStationListSelection(getCurrentChnnelIndex());
        stationListLayout.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        stationListLayout.startAnimation(alphaAnimation);
        station_list_enabled = true;

        station_list_sec_to_hide = 50;
        // Each tick is 100 ms, so 50 ticks keep the list open about 5 seconds. Any write of 50
        // restarts the countdown, and hideStationList writes 0 to end it. When the loop of the
        // latest timer ends, the list is hidden on the UI thread.
        stationListTimer = new Thread() {
            public void run() {
                // The thread keeps a reference to itself so it can tell whether a later
                // showStationList has replaced it as the current timer.
                final Thread timer = this;
                // The loop ends when the count reaches zero, when hideStationList writes 0, or
                // when a newer timer replaces this one. A replaced timer then quits without
                // hiding.
                while (stationListTimer == timer && station_list_sec_to_hide > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    decrementStationListSecToHide(MainActivity.this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked again on the UI thread, because a new timer could have
                        // started between the end of the loop and this runnable.
                        if (stationListTimer == timer) hideStationList();
                    }
                });
            }
        };
        stationListTimer.start();
    }

    private boolean hideStationList() {
        // Writing zero makes the running timer leave its loop within about 100 ms. Its runnable
        // then calls this method again, which only sets GONE once more. The zero-length fade
        // replaces the fill-after alpha from the fade-in.
        station_list_sec_to_hide = 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(false);
        stationListLayout.startAnimation(alphaAnimation);
        stationListLayout.setVisibility(View.GONE);
        station_list_enabled = false;
        return true;
    }

    private void showAreaList() {
        // The area rows are rebuilt and nFMArea is highlighted. Each call starts another countdown
        // thread on the shared counter, and every one of them ends with hideAreaList.
        areaListAdapter.initialiseNewAreaList();
        areaListAdapter.onCurrentStationChanged(nFMArea);
        areaListLayout.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        areaListLayout.startAnimation(alphaAnimation);

        area_list_sec_to_hide = 60;
        new Thread() {
            public void run() {
                while (area_list_sec_to_hide > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    decrementAreaListSecToHide(MainActivity.this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAreaList();
                    }
                });
            }
        }.start();
    }

    private boolean hideAreaList() {
        // The visibility check makes extra calls do nothing, whether they come from finished
        // countdown threads or from taps on the main content. The method always returns true.
        if(areaListLayout.getVisibility() == View.VISIBLE) {
            area_list_sec_to_hide = 0;
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(false);
            areaListLayout.startAnimation(alphaAnimation);
            areaListLayout.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Chooses the per-band copy by mCurMode, not the working list. toArray makes a new array, so
     * later list changes reach the adapter only on the next call, though the RadioStation objects
     * themselves are shared.
     */
    public void updateStationList() {
        RadioStation[] stations;
        if(testUi){
            RadioStation dab1 = new RadioStation("87.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab2 = new RadioStation("88.5MHz",0,0,"",0,0,(byte)0x03,true);
            RadioStation dab3 = new RadioStation("89.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab4 = new RadioStation("100.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab5 = new RadioStation("101.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab6 = new RadioStation("102.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab7 = new RadioStation("103.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab8 = new RadioStation("104.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab9 = new RadioStation("105.5MHz",0,0,"",0,0,(byte)0x03,false);
            stations = new RadioStation[]{dab1, dab2,dab3,dab4,dab5,dab6,dab7,dab8,dab9};
        }else {
            if (mCurMode == 0) {
                stations = radioStationsDataAM.toArray(new RadioStation[0]);
            } else if (mCurMode == 1) {
                stations = radioStationsDataFM.toArray(new RadioStation[0]);
            } else {
                stations = radioStationsDataDAB.toArray(new RadioStation[0]);
            }
        }
        stationListAdapter.initialiseNewStationList(stations);
    }

    /**
     * Does the same as updateStationList, but for the horizontal StationListAdapterT.
     */
    public void updateStationListT() {
        RadioStation[] stations;
        if(testUi){
            RadioStation dab1 = new RadioStation("87.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab2 = new RadioStation("88.5MHz",0,0,"",0,0,(byte)0x03,true);
            RadioStation dab3 = new RadioStation("89.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab4 = new RadioStation("100.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab5 = new RadioStation("101.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab6 = new RadioStation("102.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab7 = new RadioStation("103.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab8 = new RadioStation("104.5MHz",0,0,"",0,0,(byte)0x03,false);
            RadioStation dab9 = new RadioStation("105.5MHz",0,0,"",0,0,(byte)0x03,false);
            stations = new RadioStation[]{dab1, dab2,dab3,dab4,dab5,dab6,dab7,dab8,dab9};
        }else {
            if (mCurMode == 0) {
                stations = radioStationsDataAM.toArray(new RadioStation[0]);
            } else if (mCurMode == 1) {
                stations = radioStationsDataFM.toArray(new RadioStation[0]);
            } else {
                stations = radioStationsDataDAB.toArray(new RadioStation[0]);
            }
        }
        stationListAdapterT.initialiseNewStationList(stations);
    }

    /**
     * The vertical list highlights by index, while updateStationListTSelection below matches on
     * the currentStation object.
     */
    public void updateStationListSelection(int i) {
        stationListAdapter.onCurrentStationChanged(i);
    }

    public void updateStationListTSelection() {
        stationListAdapterT.onCurrentStationChanged(currentStation);
    }

    public void updateStationListCursorPosition(int i) {
        stationListAdapter.onCursorPositionChanged(i);
    }

    /**
     * The index refers to radioStationsDataS. An index below 0 or past the end sends nothing.
     */
    public void handleChannelClicked(int i) {
        if (i >= 0 && i < radioStationsDataS.size()) {
            EventMail eventMail = new EventMail();
            eventMail.setFlag(MailFlag.FLAG_CMD_SELECT_PLAY);
            eventMail.setAddress_className(DabService.class.getName());
            eventMail.putData(MailFlag.FLAG_CMD_DAB_INFO_OBJ,radioStationsDataS.get(i));
            EventMailer.getInstance().sendMail(eventMail);
        }
    }

    public void handleAreaClicked(int i) {
        DabLog.LOGD(TAG,"handleAreaClicked"+i);
        // nFMArea is stored before the mail is sent, so the next showAreaList highlights this area
        // even before a type 0x28 reply arrives.
        nFMArea = i;
        EventMail eventMail = new EventMail();
        eventMail.setFlag(MailFlag.FLAG_CMD_SELECT_AREA);
        eventMail.putData(MailFlag.FLAG_CMD_AREA_VALUE,nFMArea);
        eventMail.setAddress_className(DabService.class.getName());
        EventMailer.getInstance().sendMail(eventMail);
    }

    /**
     * Sends the given station object as-is, with no range check.
     */
    public void handleChannelClicked(RadioStation radioStation) {
        EventMail eventMail = new EventMail();
        eventMail.setFlag(MailFlag.FLAG_CMD_SELECT_PLAY);
        eventMail.setAddress_className(DabService.class.getName());
        eventMail.putData(MailFlag.FLAG_CMD_DAB_INFO_OBJ,radioStation);
        EventMailer.getInstance().sendMail(eventMail);
    }

    @Override
    public void onClick(View view) {
        // The band button and a short press on the antenna send the same FLAG_CMD_BAND mail.
        switch (view.getId()) {
            case R.id.list_button:
                if(station_list_enabled){
                    hideStationList();
                }else {
                    showStationList();
                }
                break;
            case R.id.band_button:
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_BAND);
                break;
            case R.id.home_button:
                DabLog.LOGD("MainActivity", "press home");
                // Opens the home screen with a CATEGORY_HOME intent. This activity is not
                // finished.
                Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
                mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(mHomeIntent);
                break;
            case R.id.play_and_pause_button:
                // playing tracks only taps on this button and starts as true.
                if(playing){
                    playing = false;
                    EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_PLAY_TO_PAUSE);
                    btnPlayAndPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                }else {
                    playing = true;
                    EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_PAUSE_TO_PLAY);
                    btnPlayAndPause.setImageResource(R.drawable.ic_pause_white_24dp);
                }
                break;
            case R.id.skip_next_button:
                onNext();
                break;
            case R.id.skip_previous_button:
                onPrevious();
                break;
            case R.id.scan_button:
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_AS);
                break;
            case R.id.slideshow_image:
                // Five quick taps on the slideshow open the version dialog
                nClickCount++;
                DabLog.LOGD("MainActivity", "press infoVersion nClickCount:" + nClickCount);
                // Each tap restarts a 1-second window. For example, taps at 0, 0.5, 0.9, 1.3 and
                // 1.8 s reach five and open the dialog. A gap longer than 1 s lets CLEARCLICKCOUNT
                // reset the count to zero.
                if (nClickCount >= 5) {
                    handler.sendEmptyMessage(DIALOGSHOW);
                    nClickCount = 0;
                }
                // Removing the pending reset before posting a new one restarts the window rather
                // than keeping the first deadline.
                handler.removeMessages(CLEARCLICKCOUNT);
                handler.sendEmptyMessageDelayed(CLEARCLICKCOUNT, 1000);
                break;
            case R.id.antenna_button:
                EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_BAND);
                break;
            case R.id.favorite_button:
                // Nothing happens until a 0x22 message has set currentStation. The flag is toggled
                // before sending so the mail carries the new state.
                RadioStation radioStation = currentStation;
                if (radioStation == null) break;
                radioStation.is_favorite = !radioStation.is_favorite;
                EventMail eventMail = new EventMail();
                if(radioStation.is_favorite){
                    eventMail.setFlag(MailFlag.FLAG_CMD_FAVOR_SET);
                }else{
                    eventMail.setFlag(MailFlag.FLAG_CMD_FAVOR_SET_CANCEL);
                }
                eventMail.setAddress_className(DabService.class.getName());
                eventMail.putData(MailFlag.FLAG_CMD_DAB_INFO_OBJ,radioStation);
                EventMailer.getInstance().sendMail(eventMail);

                // The lists are updated only when there are stations. The vertical adapter gets
                // the current row index from getCurrentChnnelIndex.
                if (radioStationsDataS.size() > 0) {
                    stationListAdapter.onFavoriteChanged((byte) 0, radioStation, getCurrentChnnelIndex());
                    stationListAdapterT.onFavoriteChanged(radioStation);
                }
                updateFavoriteImage(radioStation.is_favorite);
                break;

        }
    }

    /**
     * Only sends the mail. This method does not choose the next station, and MailBox calls it for
     * FLAG_CMD_MEDIA_NEXT_KEY.
     */
    public void onNext() {
        DabLog.LOGD(TAG, "nw onNext");
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_NEXT);
    }

    public void onPrevious() {
        DabLog.LOGD(TAG, "nw onPrevious");
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_MEDIA_PREVIOUS);
    }

    /**
     * Stations match on mode and cid; the sid is ignored. Returns -1 when there is no match, the
     * list is empty or no 0x22 message has set currentStation yet.
     */
    public int getCurrentChnnelIndex(){
        boolean findF = false;
        int i=0;
        if (currentStation == null) return -1;
        for (i = 0; i < radioStationsDataS.size(); i++) {
            DabLog.LOGD(TAG, "nw getCurrentChnnelIndex i="+i+" cid="+radioStationsDataS.get(i).getcid()+" sid="+radioStationsDataS.get(i).getsid()+" mode="+radioStationsDataS.get(i).mode_flags_bit+" cid="+currentStation.getcid()+" sid="+currentStation.getsid()+" mode="+currentStation.mode_flags_bit);
            if (radioStationsDataS.get(i).mode_flags_bit ==currentStation.mode_flags_bit && radioStationsDataS.get(i).getcid() == currentStation.getcid())  {
                findF = true;
                break;
            }
        }
        if(findF) return i;
        else{
          return -1;
        }
    }

    /**
     * Builds the dialog once, from the info_version layout, and keeps the views DIALOGSHOW fills.
     * The checkbox writes persist.dab.save_log as "1" or "0" as soon as it changes.
     */
    private void initVersionPopWindow() {
        versionView = LayoutInflater.from(this).inflate(R.layout.info_version, null);
        versionDialogBuilder = new android.app.AlertDialog.Builder(this);
        versionDialogBuilder.setTitle("Version Info");
        versionDialogBuilder.setView(versionView);
        versionDialog = versionDialogBuilder.create();
        versionDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                versionDialog.dismiss();
            }
        });
        mcuTextView = versionView.findViewById(R.id.mcu_version);
        appTextView = versionView.findViewById(R.id.app_version);
        chkSaveLog = versionView.findViewById(R.id.chk_savelog);
        chkSaveLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SystemProperties.set("persist.dab.save_log","1");
                } else {
                    SystemProperties.set("persist.dab.save_log","0");
                }

            }
        });
    }

    /**
     * Maps nSignal to an antenna icon. The level comes from a signed byte, so a value like 0x85
     * arrives as -123 and falls to the default, which shows level 6.
     */
    private void updateSignal() {
        switch (nSignal) {
            case 0:
                btnSignal.setImageResource(R.drawable.antenna_level0);
                break;
            case 1:
                btnSignal.setImageResource(R.drawable.antenna_level1);
                break;
            case 2:
                btnSignal.setImageResource(R.drawable.antenna_level2);
                break;
            case 3:
                btnSignal.setImageResource(R.drawable.antenna_level3);
                break;
            case 4:
                btnSignal.setImageResource(R.drawable.antenna_level4);
                break;
            case 5:
                btnSignal.setImageResource(R.drawable.antenna_level5);
                break;
            case 6:
                btnSignal.setImageResource(R.drawable.antenna_level6);
                break;
            default:
                btnSignal.setImageResource(R.drawable.antenna_level6);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_STOP_SOURCE);
        DabLog.LOGD("MainActivity", "onBackPressed");
        // Moves the task to the background without finishing the activity, after sending
        // FLAG_CMD_STOP_SOURCE to the service.
        moveTaskToBack(true);
    }

    public DabApplication getDabApplication() {
        // The cast requires the app's Application class to be DabApplication, and onCreate relies
        // on it to start the service.
        return (DabApplication) this.getApplication();
    }

    public void updateSIDInfo() {
        // Needs a non-null currentStation. The sid is formatted as four lowercase hex digits, for
        // example 6699 becomes "sid_1a2b", and that name is looked up in mipmap. An sid with no
        // matching resource gives 0 and shows sid_0000.
        String sLogoValue = String.format("%04x", currentStation.getsid());
        String s = "sid_" + sLogoValue;
        int resId = getResources().getIdentifier(s, "mipmap", getPackageName());
        if (resId != 0) {
            ivLogo.setImageResource(resId);
        } else {
            ivLogo.setImageResource(R.mipmap.sid_0000);
        }
    }

    public void updatePTYInfo() {
        String ptyStr = "";
        // Codes 0 to 32 index Utils.RDS_PTY, and any other code leaves the text empty. The entry
        // "None" also shows as empty.
        if (currentStation.getPtyCode() >= 0 && currentStation.getPtyCode() <= 32) {
            ptyStr = Utils.RDS_PTY[currentStation.getPtyCode()];
        }
        if (!ptyStr.equals("None")) {
            tvPty.setText(ptyStr);
        } else {
            tvPty.setText("");
        }

        // Builds a two-digit resource name, for example 5 gives "pty05" and 12 gives "pty12". A
        // negative code such as -3 gives "pty-3", which has no resource and goes to the fallback.
        int pty = currentStation.getPtyCode();
        String ptySLS = String.valueOf(pty);
        if (ptySLS.length() == 1) {
            ptySLS = "0" + ptySLS;
        }
        String s = "pty" + ptySLS;
        int resId = getResources().getIdentifier(s, "mipmap", getPackageName());
        resourceId = resId;
        if (resId != 0) {
            ivSLS.setImageResource(resId);
        } else {
            // Fallback by bit 1 of the band: bands 2 and 3 use pty01, bands 0 and 1 use pty00.
            if((currentStation.mode_flags_bit&0x2)>0){
                resourceId = R.mipmap.pty01;
                ivSLS.setImageResource(R.mipmap.pty01);
            }else{
                resourceId = R.mipmap.pty00;
                ivSLS.setImageResource(R.mipmap.pty00);
            }
        }

        // A visible heart means a type 0x29 message has set the background, so this image does not
        // replace it. runOnUiThread runs at once when already on the UI thread.
        if (ivHeart.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                    ivMainBg.setImageBitmap(BlurUtil.doBlur(sourceBitmap, scaleRatio, blurRadius));
                }
            });
        }
    }

    /**
     * Matches on cid only, ignoring band and sid. It is used to drop duplicates while appending
     * entries from type 0x21 messages.
     */
    public boolean findRadioInList(int cid){
        if(radioStationsDataS.size()<=0) return false;
        int i=0;
        boolean find=false;
        for(i=0;i<radioStationsDataS.size();i++){
            if(radioStationsDataS.get(i).getcid()==cid){
                find=true;
                break;
            }
        }
        return find;
    }

    /**
     * Decodes one raw message. Byte 5 selects the type and byte 6 usually carries flags or a
     * sub-type. For types 0x22, 0x23 and 0x26 to 0x29, a checksum error drops the message. Types
     * 0x21 and 0x24 are processed whatever the flag says. Type 0x25 keeps the chunk but marks the
     * image bad.
     */
    public void onDataChange(byte[] data, boolean CheckSumError) {
        DabLog.LOGD(TAG, "data[5]=" + data[5]+"   data[6]="+data[6]+"  size="+data.length);
        if (data[5] == 0x21) {
            int scan_flag = data[6] & 0x40;
            // Bit 7 of byte 6 starts a new list and bit 6 ends it. Entries from several messages
            // in between collect in radioStationsDataS.
            if ((data[6] & 0x80) > 0) {
                radioStationsDataS.clear();
            }
            // Station list entries are 23 bytes each
            for (int i = 7; (i + 23) <= data.length; i = i + 23) {
                try {
                   // Entry layout: the sid is bytes 0 and 1, big-endian. Byte 2 has the favourite
                   // flag in bit 7, the band in bits 5 and 6, and the cid high nibble. Example:
                   // 0x12 0x34 0xA1 0x05 gives sid 4660, favourite, band 1 and cid 1*256+5 = 261.
                   int sid = ((data[i] & 0xFF) * 256 + (data[i + 1] & 0xFF));
                   int mode_flags_bit = (data[i + 2] >> 5) & 0x3;
                   boolean is_favorite = ((data[i+2]>>7)&0x1)>0?true:false;
                   int cid1 = ((data[i + 2] & 0xF) * 256 + (data[i + 3] & 0xFF));
                   int pty = data[i + 4];
                   byte charsetIndex = data[i + 5];
                   String stationName = Utils.getTextValue(charsetIndex, subByte(data, i + 6, 17));
                   RadioStation station = new RadioStation(stationName, 0, pty, "", sid, cid1,(byte)0x03,is_favorite);
                   station.mode_flags_bit = mode_flags_bit;
                   DabLog.LOGD(TAG, "list item cid:" + cid1 + "  sid:" + sid);
                   // Trailing bytes shorter than a full entry are skipped by the loop test. For
                   // example, a 55-byte message holds entries at offsets 7 and 30.
                   if(!findRadioInList(cid1)) radioStationsDataS.add(station);
                } catch (Exception e) {
                    // A parse failure here is rethrown unchecked, while the other types only print
                    // their exceptions.
                    throw new RuntimeException(e);
                }
            }

            // Only the final part copies the working list into the slot for mCurMode and refreshes
            // both adapters. The horizontal selection needs a current station.
            if (scan_flag > 0) {
                if(mCurMode == 0){
                    radioStationsDataAM.clear();
                    radioStationsDataAM.addAll(radioStationsDataS);
                } else if (mCurMode == 1) {
                    radioStationsDataFM.clear();
                    radioStationsDataFM.addAll(radioStationsDataS);
                }
                else{
                    radioStationsDataDAB.clear();
                    radioStationsDataDAB.addAll(radioStationsDataS);
                }

                updateStationList();
                updateStationListT();
                if(currentStation!=null){
                    updateStationListTSelection();
                }
            }
        } else if (data[5] == 0x22) {
            if (CheckSumError) return;
            try {

                // mCurMode is compared before it is overwritten, so modeChanged can tell
                // updateStationListT to rebuild the horizontal list further down.
                int newMode = (data[6] >> 5) & 0x3;
                boolean modeChanged = false;
                if(mCurMode != newMode) modeChanged=true;
                mCurMode = newMode;

                // The cid is the low nibble of byte 6 plus byte 7, for example 0x21 0x05 gives
                // 261. The sid is bytes 9 and 10, and pty is the signed byte 8.
                int cid = (data[6] & 0xF) * 256 + (data[7] & 0xFF);
                int pty = data[8];
                int sid = (data[9] & 0xFF) * 256 + (data[10] & 0xFF);

                boolean is_favorite = ((data[6]>>7)&0x1)>0?true:false;

                tvMode.setText(Utils.getModeText(newMode));

                // A band change blanks the message text and empties the working list, so entries
                // from the old band do not mix with the next 0x21 data.
                if(currentStation!=null && (currentStation.mode_flags_bit!=newMode)){
                    tvMsg.setText("");
                    radioStationsDataS.clear();
                }

                // Each text field is a charset byte, one padding byte and 16 text bytes, at
                // offsets 12, 32 and 52. A message shorter than 70 bytes makes subByte throw
                // part-way through the updates, and the catch below then leaves the screen partly
                // updated.
                byte charsetIndex = data[12];

                String stationName = Utils.getTextValue(charsetIndex, subByte(data, 14, 16));
                byte charsetIndexE = data[52];
                String serviceName = Utils.getTextValue(charsetIndexE, subByte(data, 54, 16));
                // currentStation is replaced before updateSIDInfo, updatePTYInfo and
                // getCurrentChnnelIndex run, because all three read it.
                currentStation = new RadioStation(serviceName, 0, pty, stationName, sid, cid,(byte)0x03,is_favorite);
                currentStation.mode_flags_bit = newMode;
                updateSIDInfo();
                updatePTYInfo();
                tvName.setText(stationName);
                DabLog.LOGD(TAG, "nw ensemble" + stationName);
                byte charsetIndexRadio = data[32];

                String radioTxt = Utils.getTextValueTrim(charsetIndexRadio, subByte(data, 34, 16));
                tvRadioState.setText(radioTxt);
                tvServiceName.setText(serviceName);

                updateFavoriteImage(is_favorite);

                if(station_list_enabled){
                    updateStationListSelection(getCurrentChnnelIndex());
                }
                if(modeChanged){
                    updateStationListT();
                }
                updateStationListTSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data[5] == 0x23) {
            if (CheckSumError) return;
            if (data.length > 8) {
                try {

                    // Takes the text from byte 7 up to, but not including, the last byte. For
                    // example, a 20-byte message gives 12 text bytes, 7 to 18. Byte 6 is the
                    // charset.
                    int dataSize = data.length - 8;

                    setDABText(data[6], subByte(data, 7, dataSize));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (data[5] == 0x24) {
            if (data[6] == 0) {
                nSignal = data[7];
                updateSignal();
            } else if (data[6] == 1) {

                // In sub-type 1, values 0 to 99 show the bar and 100 hides it. Any other value
                // changes nothing.
                int iAs = data[7];
                if(iAs >=0 && iAs<100){
                    if(pbAs.getVisibility() != View.VISIBLE){
                        pbAs.setVisibility(View.VISIBLE);
                    }
                }else if(iAs ==100){
                    pbAs.setVisibility(View.GONE);
                }
            }
        } else if (data[5] == 0x25) {
            // The payload size is the 16-bit length in bytes 3 and 4 minus 3. For example, 0x01
            // 0x03 is 259, so 256 bytes are copied from index 7.
            int decoderSize = (((data[3] & 0xFF) << 8) + (data[4] & 0xFF)) - 0x3;
            DabLog.LOGD(TAG, "length=" + decoderSize);

            // 0x80 marks the first slideshow chunk, 0x40 the last one
            if ((data[6] & 0xFF) == 0x80) {
                bitmapint = 0;
                Arrays.fill(bitmap, (byte) 0);
                bitmapCheckSumError = false;
            }
            // The chunk is dropped and the image marked bad when the size is negative, runs past
            // the message, or would overflow the 64 KiB buffer.
            if (decoderSize < 0 || decoderSize > data.length - 7
                    || decoderSize > bitmap.length - bitmapint) {
                bitmapCheckSumError = true;
            } else {
                System.arraycopy(data, 7, bitmap, bitmapint, decoderSize);
                bitmapint += decoderSize;
            }
            DabLog.LOGD(TAG, "bitmapint=" + bitmapint+" index="+data[6]);
            if (CheckSumError) {
                bitmapCheckSumError = true;
            }

            // The last chunk shows the image only if no chunk was marked bad. JPEG data begins
            // with 0xFF, so that first byte selects the non-PNG path. The offset is reset, but the
            // buffer is only cleared by the next first chunk.
            if ((data[6] & 0xFF) == 0x40) {
                if(!bitmapCheckSumError){
                    if(bitmap[0]== (byte)0xFF){
                        setSLSBitmap(bitmap, false);
                    }else{
                        setSLSBitmap(bitmap, true);
                    }
                }
                bitmapint = 0;
            }
        } else if (data[5] == 0x26) {
            if (CheckSumError) return;
            try {
                byte charsetIndex = data[7];

                // The charset is at byte 7 and 16 bytes of text follow. This updates only the
                // state line, and the text is trimmed.
                String radioTxt = Utils.getTextValueTrim(charsetIndex, subByte(data, 8, 16));
                tvRadioState.setText(radioTxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data[5] == 0x27) {
            if (CheckSumError) return;
            // Takes 16 bytes in the platform default charset, without trimming. The text is shown
            // the next time the version dialog opens.
            mcuText = new String(subByte(data, 6, 16));
        } else if (data[5] == 0x28) {
            if (CheckSumError) return;
            nFMArea = data[6];
            DabLog.LOGD(TAG,"nFMArea="+nFMArea);
        }else if (data[5] == 0x29) {
            if (CheckSumError) return;
            // Resource names are "pty00" followed by a value minus one. For example, byte 7 = 3
            // gives "pty002" for the slideshow image. A non-zero byte 6 shows the heart and uses
            // "pty00" plus byte 6 minus one for the background instead.
            int chart_main = data[6];
            int chart_assist = data[7]-1;
            int resId = getResources().getIdentifier("pty00"+String.valueOf(chart_assist), "mipmap", getPackageName());
            if(chart_main==0){
                ivHeart.setVisibility(View.INVISIBLE);
                resourceId = resId;
            }else{
                ivHeart.setVisibility(View.VISIBLE);
                resourceId = getResources().getIdentifier("pty00"+String.valueOf(chart_main-1), "mipmap", getPackageName());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                    ivMainBg.setImageBitmap(BlurUtil.doBlur(sourceBitmap, scaleRatio, blurRadius));
                }
            });
            ivSLS.setImageResource(resId);
        }

    }

    /**
     * Runs on the UI thread, so the parameters are final to be captured. A high nibble of 0xF
     * decodes the text as UCS-2. A high nibble of 6 uses the default charset, and a signed shift
     * matches only 0x60 to 0x6F. Anything else maps each byte through Utils.CharsetName.
     */
    public void setDABText(final byte charsetIndex,final byte[] text) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                if (text != null) {
                    if ((charsetIndex & 0xFF) >> 4 == 0x0F) {
                        try {
                            tvMsg.setText(new String(text, "UCS-2").trim());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if ((charsetIndex >> 4) == 0x06) {
                        tvMsg.setText(new String(text).trim());
                    } else {
                        String textName = "";
                        for (int i = 0; i < text.length; i++) {
                            textName = textName + Utils.CharsetName[text[i] & 0xFF];
                        }
                        DabLog.LOGD("MainActivity","textName="+textName);
                        tvMsg.setText(textName.trim());
                    }
                }
            }
        });
    }

    public void setSLSBitmap(final byte[] bitmaparray, final boolean png) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decodes the whole shared buffer from the start when the runnable runs, not a
                // copy taken when the message arrived.
                Bitmap bitmapb = BitmapFactory.decodeByteArray(bitmaparray, 0, bitmaparray.length);
                setSLSBitmap(bitmapb, png);
            }
        });
    }

    /**
     * When a decode has failed, bitmapb is null and the exception is only printed. The background
     * blur is skipped while the heart is visible, matching updatePTYInfo.
     */
    private void setSLSBitmap(Bitmap bitmapb, boolean png) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (png) {
                bitmapb.compress(Bitmap.CompressFormat.PNG, 100, baos);
            } else {
                bitmapb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            }
            ivSLS.setImageBitmap(bitmapb);
            if (ivHeart.getVisibility() != View.VISIBLE) {
                ivMainBg.setImageBitmap(BlurUtil.doBlur(bitmapb, scaleRatio, blurRadius));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies exactly length bytes. When the input is too short, System.arraycopy throws an
     * IndexOutOfBoundsException, which the type handlers catch.
     */
    public byte[] subByte(byte[] input, int startIndex, int length) {
        byte[] bt = new byte[length];
        System.arraycopy(input, startIndex, bt, 0, bt.length);
        return bt;

    }


    /**
     * Returns the shared static list itself, so callers see later changes and the clear that
     * FLAG_CLOSE_ACTIVITY makes.
     */
    public static List<DabListInfo> getListInfos() {
        return datas;
    }

    public DabPlayInfo getDabPlayInfo()
    {
        return mdabPlayInfo;
    }

    /**
     * For each permission not yet granted, and with no rationale to show, the whole array is
     * requested with code 1000. On API 23 and later, write-storage permission is then requested
     * again with code 1.
     */
    public void requestPermission() {
        PackageManager packageManager = this.getPackageManager();
        PermissionInfo permissonInfo = null;
        for (int i = 0; i < permissions.length; i++) {
            try {
                permissonInfo =
                        packageManager.getPermissionInfo(permissions[i], 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            CharSequence permissonName = permissonInfo.loadLabel(packageManager);
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                DabLog.LOGD(TAG, "not have" + permissonName + " permission ===>");

                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, permissions[i])) {

                    DabLog.LOGD(TAG, "you checked" + permissonName + " permission");
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 1000);
                }
            } else {
                DabLog.LOGD(TAG, "have " + permissonName + " permission");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //请求写入权限
            String[] EXTERNAL_STORAGE_REQ_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(EXTERNAL_STORAGE_REQ_PERMISSION, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to request code 321, showing a centred toast when the first result was
        // denied.
        if (requestCode == 321) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast toast = Toast.makeText(this, "Setting permission", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void MailBox(EventMail em) {
        // Mail entry point. Only these four flags are handled and any other flag is ignored.
        switch (em.getFlag()) {
            case MailFlag.FLAG_CMD_MEDIA_NEXT_KEY:
                onNext();
                break;
            case MailFlag.FLAG_CMD_MEDIA_PREVIOUS_KEY:
                onPrevious();
                break;
            case MailFlag.FLAG_RECEIVE_DATA:
                // The raw message and its checksum flag are stored under their own flag keys. The
                // flag must be present, since unboxing a missing value throws.
                byte[] data = (byte[]) em.getData(MailFlag.FLAG_RECEIVE_DATAS);
                // The Boolean is true when the message failed its checksum. onDataChange then
                // decides for each type whether to drop it.
                boolean checkSum = ((Boolean)em.getData(MailFlag.FLAG_RECEIVE_DATA_CHECKSUM)).booleanValue();
                if(checkSum) DabLog.LOGD(TAG, "MailBox RECEIVE_DATA CheckSum err");
                onDataChange(data,checkSum);
                break;
            case MailFlag.FLAG_CLOSE_ACTIVITY:
                DabLog.LOGD(TAG, "FLAG_CLOSE_ACTIVITY");
                // The static slideshow state and the datas list are cleared before finish, so the
                // next instance starts with an empty image buffer.
                bitmapint=0;
                Arrays.fill(bitmap, (byte) 0);
                mdabPlayInfo = null;
                datas.clear();
                finish();
                break;
        }
    }

    public void stopScan() {
        // Removing the pending message stops the 4-second repeat at once. The scan flag is cleared
        // and DabService is told FLAG_CMD_STOPAS.
        handler.removeMessages(PRESET_SCAN);
        setPresetStatus(false);
        EventMailer.getInstance().sendMail(DabService.class.getName(), MailFlag.FLAG_CMD_STOPAS);
    }

}
