/*
 * Shows the DAB station now playing (service, ensemble, frequency, dynamic text and image) above a
 * horizontal row of 30 preset slots. Each preset is a serialized DabPlayInfo kept in the
 * "DABPreset" SharedPreferences under "dabpreset_N", with two list positions under
 * "currentindexchild"/"currentindexparent" plus N. init and initView run inside onCreateView
 * before the Handler exists, so settext and the highlight methods need the view to be created
 * first. Labels are decoded by the upper nibble of a charset byte: 15 means UCS-2, 6 means the
 * platform default charset, and anything else maps each byte through Utils.CharsetName. A tap on a
 * preset restores its ListFragment positions, and a long press saves the current station into that
 * slot.
 */
package com.dalnelix.dab;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.util.DabLog;
import com.dalnelix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

public class PlayFragment extends Fragment implements FavoriteListAdapter.onRecyclerViewClickListener {

    private View view;
    private ImageView imageView;
    private TextView service, ensemble, freq, tv_DABText;

    private MainActivity mainActivity;
    private RecyclerView mRecyclerView;

    public static final String TAG = "PlayFragment";

    public static final int PRESETNUM = 30;
    private SharedPreferences sharedPreferences;
    private Handler handler;

    public static final int MSG_PRESET_SCAN = 3001;

    /**
     * Slot i holds preset number i+1, and null marks an empty slot.
     */
    public DabPlayInfo[] presetList = new DabPlayInfo[PRESETNUM]; // 30 PRESET
    /**
     * Static cursor that searchList advances, shared by every instance of this class; -1 means the
     * next search starts at slot 0.
     */
    public static int startItem = -1;
    public static int endItem = -1;
    /**
     * Index of the highlighted preset, or -1 when none matches.
     */
    public static int playingItem = -1;
    private int indexPreset = -1;

    public FavoriteListAdapter favoriteListAdapter;
    private SharedPreferences.Editor editor;

    /**
     * Moves startItem to the next non-empty slot after the current one and plays it; returns false
     * once the cursor passes slot 29. Example: startItem -1 with slot 0 empty and slot 1 filled
     * gives ++ to 0, the loop skips 0 and stops at 1, so playPreset(1) runs and true is returned.
     */
    public boolean searchList() {
        if (++startItem >= PRESETNUM) return false;
        for (; startItem < PRESETNUM; startItem++) {
            if (presetList[startItem] != null) break;
        }
        if (startItem >= PRESETNUM) return false;
        if (presetList[startItem] != null) {
            DabLog.LOGD(TAG, "startItem=" + startItem);
            playPreset(startItem);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params come from the container.
        view = inflater.inflate(R.layout.fragment_play, null);
        // init must come first, because initView hands mainActivity and presetList to the adapter.
        init();
        initView(view);

        // The Handler binds to the thread running onCreateView, the main thread, so messages from
        // settext update views there; before this line handler is null.
        handler = new Handler(callback);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles what 0 (text only) and 1 (text plus image refresh); other codes are ignored, and
     * false is always returned.
     */
    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 0:
                    try {
                        DabPlayInfo dabPlayInfo = (DabPlayInfo) msg.obj;
                        DabLog.LOGD(TAG, "servicecf=" + (dabPlayInfo.getServiceCf() >> 4));
                        // Masking to 0xFF before the shift keeps only the high nibble of the low
                        // byte, e.g. cf 0xF0 gives 15 and selects UCS-2 decoding.
                        if (((dabPlayInfo.getServiceCf() & 0xFF) >> 4) == 15) {

                            String serviceName = new String(dabPlayInfo.getServiceLabelName(), "UCS-2");
                            service.setText(serviceName.trim());
                        } else if ((dabPlayInfo.getServiceCf() >> 4) == 6) {

                            service.setText(new String(dabPlayInfo.getServiceLabelName()).trim());
                        } else {
                            String serviceName = "";
                            // Each byte is masked to 0..255 and used as an index into
                            // Utils.CharsetName, and the looked-up strings are concatenated in
                            // order.
                            for (int i = 0; i < dabPlayInfo.getServiceLabelName().length; i++) {
                                serviceName += Utils.CharsetName[dabPlayInfo.getServiceLabelName()[i] & 0xFF];
                            }
                            DabLog.LOGD(TAG, "serviceName=" + serviceName);
                            service.setText(serviceName.trim());
                        }

                        DabLog.LOGD(TAG, "ensemblecf=" + (dabPlayInfo.getEnsembleCf() >> 4));
                        // Same three-way charset choice as for the service label, applied to the
                        // ensemble charset byte.
                        if (((dabPlayInfo.getEnsembleCf() & 0xFF) >> 4) == 15) {
                            String ensembleName = new String(dabPlayInfo.getEnsembleLabelName(), "UCS-2");

                            ensemble.setText(ensembleName.trim());
                        } else if ((dabPlayInfo.getEnsembleCf() >> 4) == 6) {

                            ensemble.setText(new String(dabPlayInfo.getEnsembleLabelName()).trim());
                        } else {
                            String ensembleName = "";

                            for (int i = 0; i < dabPlayInfo.getEnsembleLabelName().length; i++) {
                                ensembleName += Utils.CharsetName[dabPlayInfo.getEnsembleLabelName()[i] & 0xFF];
                            }
                            DabLog.LOGD(TAG, "ensembleName=" + ensembleName);
                            ensemble.setText(ensembleName.trim());
                        }
                        freq.setText("Freq:  " + Utils.getFrequencyName(dabPlayInfo.getFrequencyIndex()) + " Digital");
                        DabLog.LOGD(TAG, "ensemble=" + new String(dabPlayInfo.getEnsembleLabelName()) + "   service=" + new String(dabPlayInfo.getServiceLabelName()));
                        // Highlights the preset whose stored service label matches the one just
                        // shown.
                        updatePresetHightLight(dabPlayInfo);
                        if (msg.what == 1) {
                            setBitmap();
                        }
                    } catch (Exception e) {
                        DabLog.LOGD(TAG, "Exception=" + e.getLocalizedMessage());
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Loads all 30 slots from preferences; a missing key yields null through deSeralization, and a
     * slot whose decoding throws keeps its previous value.
     */
    public void init() {
        mainActivity = (MainActivity) getActivity();
        sharedPreferences = mainActivity.getSharedPreferences("DABPreset", mainActivity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        for (int i = 0; i < PRESETNUM; i++) {
            try {
                presetList[i] = deSeralization(sharedPreferences.getString("dabpreset_" + i, null));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void initView(View view) {
        // Looks up views through the view field set in onCreateView, not the parameter.
        imageView = (ImageView) this.view.findViewById(R.id.dab_image);
        service = (TextView) this.view.findViewById(R.id.tv_service);
        ensemble = (TextView) this.view.findViewById(R.id.tv_ensemble);
        freq = (TextView) this.view.findViewById(R.id.tv_station);
        tv_DABText = (TextView) this.view.findViewById(R.id.dab_text);
        mRecyclerView = (RecyclerView) this.view.findViewById(R.id.recyler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        favoriteListAdapter = new FavoriteListAdapter(mainActivity, presetList, this);
        mRecyclerView.setAdapter(favoriteListAdapter);
    }


    /**
     * Logs the preset's ids (ensemble id needs at least 2 bytes, service id at least 4), restores
     * its list positions, then highlights the slot even when it is empty.
     */
    private void playPreset(int item) {
        DabPlayInfo dabPlayInfo = presetList[item];
        if (dabPlayInfo != null) {
            DabLog.LOGD(TAG, "playPreset Eid: " + dabPlayInfo.getEnsembleId()[0] + "-" + dabPlayInfo.getEnsembleId()[1] + "SID:" + dabPlayInfo.getServiceId()[0] + "-" +
                    dabPlayInfo.getServiceId()[1] + "-" + dabPlayInfo.getServiceId()[2] + "-" + dabPlayInfo.getServiceId()[3]);
            presetfreq(item);
        }
        updatePresetHightLight(item);
    }


    /**
     * playingItem takes pos even when it is out of range; only the scroll is skipped then.
     */
    public void updatePresetHightLight(int pos) {
        DabLog.LOGD(TAG, "updatePresetHightLight position=" + pos);
        favoriteListAdapter.setSelectIndex(pos);
        playingItem = pos;
        if (pos < 0 || pos >= PRESETNUM) return;
        mRecyclerView.scrollToPosition(pos);
    }


    /**
     * Reads the preset again from preferences rather than from presetList, then searches
     * MainActivity's list for its ensemble and service ids, compared as strings built from the raw
     * bytes. The saved parent/child positions go into ListFragment only if both ids are found;
     * otherwise the positions become 0 and -1, and with an empty list they are left alone. An
     * empty slot gives a null preset, and the resulting exception is caught and printed.
     */
    public void presetfreq(int pos) {
        try {
            DabPlayInfo dabPlayInfo = deSeralization(sharedPreferences.getString("dabpreset_" + pos, null));
            int currentIndexLong = sharedPreferences.getInt("currentindexchild" + pos, 0);
            int currentIndexparentLong = sharedPreferences.getInt("currentindexparent" + pos, 0);
            String freqStrpreset = Utils.getFrequencyName(dabPlayInfo.getFrequencyIndex());
            boolean isEnsembleId = false;
            String eid = new String(dabPlayInfo.getEnsembleId());
            String Sid = new String(dabPlayInfo.getServiceId());
            boolean isServiceId = false;
            for (int i = 0; i < MainActivity.getListInfos().size(); i++) {
                DabLog.LOGD(TAG, "Ensemble=" + eid + "   listEnsemble=" + new String(MainActivity.getListInfos().get(i).getEnsembleId()));
                if (TextUtils.equals(eid, new String(MainActivity.getListInfos().get(i).getEnsembleId()))) {
                    isEnsembleId = true;
                    // Service ids are checked only inside ensembles whose id matched, but a match
                    // in any such ensemble sets isServiceId.
                    for (int j = 0; j < MainActivity.getListInfos().get(i).getServiceName().size(); j++) {
                        DabLog.LOGD(TAG, "ServiceName=" + Sid + "   listServiceName=" + new String(MainActivity.getListInfos().get(i).getServiceName().get(j).getServiceId()));

                        if (TextUtils.equals(Sid, new String(MainActivity.getListInfos().get(i).getServiceName().get(j).getServiceId()))) {
                            isServiceId = true;
                        }
                    }
                }
            }
            DabLog.LOGD(TAG, "isEnsembleId=" + isEnsembleId + "    isServiceId=" + isServiceId);
            if (MainActivity.getListInfos().size() > 0) {
                if (isEnsembleId && isServiceId) {
                    ListFragment.currentpostionP = currentIndexparentLong;
                    ListFragment.currentpostionC = currentIndexLong;
                } else {
                    ListFragment.currentpostionP = 0;
                    ListFragment.currentpostionC = -1;
                }
            }
            DabLog.LOGD(TAG, "freqStrpreset==" + freqStrpreset + "currentindexparentLong=" + currentIndexparentLong + "   currentindexLong==" + currentIndexLong);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Presets are stored as URL-encoded ISO-8859-1 text of the serialized object
    private DabPlayInfo deSeralization(String str) throws IOException, ClassNotFoundException {
        // A null string, as from a missing preference key, gives an empty slot.
        if (str == null) return null;
        String redStr = URLDecoder.decode(str, "UTF-8");
        // ISO-8859-1 turns each char 0..255 back into one byte, undoing the mapping in serialize.
        ByteArrayInputStream bis = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        ObjectInputStream ois = new ObjectInputStream(bis);
        DabPlayInfo dabPlayInfo = (DabPlayInfo) ois.readObject();
        ois.close();
        bis.close();
        return dabPlayInfo;
    }

    /**
     * Takes the station MainActivity reports as current, saves it with the two list positions,
     * then puts it in slot item (0..29) and highlights it. The memory slot is set even when saving
     * fails; nothing happens if there is no current station.
     */
    public void savePlayInfo(int item, int currentindexLong, int currentindexparentLong) {
        DabPlayInfo dabPlayInfo = mainActivity.getDabPlayInfo();
        if (dabPlayInfo != null) {
            DabLog.LOGD(TAG, "savePlayInfo Eid: " + dabPlayInfo.getEnsembleId()[0] + "-" + dabPlayInfo.getEnsembleId()[1] + "SID:" + dabPlayInfo.getServiceId()[0] + "-" +
                    dabPlayInfo.getServiceId()[1] + "-" + dabPlayInfo.getServiceId()[2] + "-" + dabPlayInfo.getServiceId()[3]);
            try {
                savePeset(serialize(dabPlayInfo), String.valueOf(item), currentindexLong,
                        currentindexparentLong);
            } catch (IOException e) {
                e.printStackTrace();
            }
            presetList[item] = dabPlayInfo;
            updatePresetHightLight(dabPlayInfo);
        }
    }

    /**
     * name is the slot number as text; the three keys must match those read in init and
     * presetfreq. commit writes synchronously.
     */
    public void savePeset(String str, String name, int currentindex, int currentindexparent) {
        editor.putString("dabpreset_" + name, str);
        editor.putInt("currentindexchild" + name, currentindex);
        editor.putInt("currentindexparent" + name, currentindexparent);
        editor.commit();
    }

    /**
     * ISO-8859-1 maps each serialized byte to exactly one char, so the binary data survives as
     * text; URL encoding then makes it a plain string for preferences.
     */
    public String serialize(DabPlayInfo dabPlayInfo) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(dabPlayInfo);
        String serStr = URLEncoder.encode(bos.toString("ISO-8859-1"), "UTF-8");
        oos.close();
        bos.close();
        return serStr;
    }

    public void falsePreset() {
        playingItem = -1;
    }

    /**
     * Compares service labels byte by byte; if several slots match, each is passed to the adapter
     * and the last match ends up in playingItem. Example: matches at slots 2 and 7 leave
     * playingItem 7. With no match, playingItem stays -1 and nothing scrolls.
     */
    public void updatePresetHightLight(DabPlayInfo info) {
        if (info == null) return;
        falsePreset();
        for (int i = 0; i < PRESETNUM; i++) {
            DabPlayInfo info1 = presetList[i];
            if (info1 != null) {
                if (Arrays.equals(info.getServiceLabelName(), info1.getServiceLabelName())) {
                    favoriteListAdapter.setSelectIndex(i);
                    playingItem = i;
                }
            }
        }
        if (playingItem < 0 || playingItem >= PRESETNUM) return;
        mRecyclerView.scrollToPosition(playingItem);
    }

    /**
     * Empties only the in-memory slots; stored preferences are untouched.
     */
    public void clearPresetList() {
        Arrays.fill(presetList, null);
    }

    /**
     * May be called from any thread: the data goes to the main-thread handler as what 1 when
     * isSlide is set, or what 0 otherwise.
     */
    public void settext(DabPlayInfo dabPlayInfo, boolean isSlide) {

        Message msg = new Message();
        msg.what = 0;
        if (isSlide) {
            msg.what = 1;
        }
        msg.obj = dabPlayInfo;
        handler.sendMessage(msg);
    }

    public void setBitmap() {
    }

    /**
     * Updates views directly, so it must run on the UI thread. The frequency byte is treated as
     * 1-based, e.g. 1 becomes index 0.
     */
    public void settext(byte[] ensemble, byte[] service, byte frequency) {

        this.service.setText(new String(service));
        this.ensemble.setText(new String(ensemble));
        this.freq.setText("Station:  " + Utils.getFrequencyName((byte) (frequency - 1)) + " Digital");
    }

    /**
     * Decoding and display both run on the UI thread; undecodable data gives a null bitmap, and
     * the resulting exception is caught in the overload below.
     */
    public void setBitmap(byte[] bitmap, final boolean ispng) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length), ispng);

            }
        });

    }

    /**
     * The image is compressed in the given format, then shown; any exception is only printed.
     */
    private void setBitmap(Bitmap bm, boolean ispng) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (ispng) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            } else {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            }
            imageView.setImageBitmap(bm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the 1-based number shown on the item and returns it 0-based, e.g. "1" gives 0, while
     * "31" or "0" give -1. Non-numeric text throws NumberFormatException.
     */
    public static int indexof(View v) {
        TextView tv_index = v.findViewById(R.id.tv_item_no);
        int index = Integer.parseInt(tv_index.getText().toString()) - 1;

        if (index >= 0 && index < PRESETNUM) return index;
        return -1;
    }

    private void presetSetRotate(View mView, Animation.AnimationListener listener) {
        // Rotates about the view's centre, and fillAfter keeps the final frame after the animation
        // ends.
        Rotate3DAnimation rotation = new Rotate3DAnimation(mView.getWidth() / 2f, mView.getHeight() / 2f, true);
        DabLog.LOGD(TAG,"presetSetRotate");
        rotation.setAnimationListener(listener);
        rotation.setFillAfter(true);
        mView.startAnimation(rotation);
    }

    /**
     * Uses the same charset rule as the labels. The text is set later on the UI thread, so a
     * decoding failure there is printed rather than thrown to the caller; null text changes
     * nothing.
     */
    public void setDABText(final byte charset, final byte[] text) throws Exception {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (text != null) {
                    if ((charset & 0xFF) >> 4 == 15) {
                        try {
                            String name = new String(text, "UCS-2");
                            tv_DABText.setText(name.trim());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (charset >> 4 == 6) {

                        tv_DABText.setText(new String(text).trim());
                    } else {
                        String name = "";

                        for (int i = 0; i < text.length; i++) {
                            name += Utils.CharsetName[text[i] & 0xFF];
                        }
                        DabLog.LOGD(TAG, "textName=" + name);
                        tv_DABText.setText(name.trim());
                    }
                }

            }
        });
    }

    @Override
    public void onRecyclerViewItemClick(View v) {
        // Any scan is stopped even when the tapped item has no valid number.
        indexPreset = PlayFragment.indexof(v);
        mainActivity.stopScan();
        if (indexPreset != -1) {
            DabLog.LOGD(TAG, "onRecyclerViewItemClick indexPreset=" + indexPreset);
            playPreset(indexPreset);
        }
    }

    @Override
    public void onRecyclerViewItemLongClick(View v) {
        // The final copy is captured by the listener below.
        final int indexPreset = PlayFragment.indexof(v);
        mainActivity.stopScan();
        DabLog.LOGD(TAG, "onRecyclerViewItemLongClick indexPreset=" + indexPreset);
        if (indexPreset != -1) {
            presetSetRotate(v, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Saving waits for the rotation to end, and it reads ListFragment's positions
                    // at that moment, not at the time of the press.
                    savePlayInfo(indexPreset, ListFragment.currentpostionC, ListFragment.currentpostionP);
                }
            });
        }
    }
}
