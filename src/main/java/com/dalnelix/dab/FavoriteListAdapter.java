/*
 * Shows an array of DabPlayInfo entries in a RecyclerView, one row per array slot, with a
 * one-based number and a service label decoded from raw bytes. RecyclerView calls
 * onCreateViewHolder to inflate a row and keep its three views in MyViewHolder, then
 * onBindViewHolder to fill that row for a position. setSelectIndex records which row is
 * highlighted and rebinds every row. Clicks and long clicks on a row go to the listener given to
 * the constructor.
 */
package com.dalnelix.dab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.util.DabLog;
import com.dalnelix.util.Utils;

import java.io.UnsupportedEncodingException;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.MyViewHolder> {
    /**
     * Held by reference, so writing new entries into the caller's array and then calling a notify
     * method changes what is shown; null slots are allowed and show an empty name.
     */
    DabPlayInfo[] list;

    private onRecyclerViewClickListener mOnRecyclerViewClickListener;
    /**
     * -1 matches no position, so no row is highlighted until setSelectIndex is called.
     */
    private int nSelectIndex = -1;
    LayoutInflater mInflater;
    private final static String TAG = "FavoriteListAdapter";

    public FavoriteListAdapter(Context context, DabPlayInfo[] list, onRecyclerViewClickListener onRecyclerViewClickListener) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        mOnRecyclerViewClickListener = onRecyclerViewClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.recyclerview_item ,viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        // Both branches set the state because holders are reused, and a holder that last showed
        // the selected row would otherwise keep the highlight at its new position.
        if (nSelectIndex == i) {
            myViewHolder.fLayout.setSelected(true);
        } else {
            myViewHolder.fLayout.setSelected(false);
        }
        // Positions are zero-based, so position 0 shows as "1".
        myViewHolder.tvNumber.setText("" + (i + 1));
        String strName = "";
        if (list[i] != null) {
            byte[] temp = list[i].getServiceLabelName();
            try {
                // The upper four bits of the charset flag pick the decoder: 0xF means UCS-2 and
                // 0x6 means UTF-8. For example, (0xF3 & 0xFF) >> 4 == 0xF. Any other value maps byte by
                // byte through Utils.CharsetName.
                if (((list[i].getServiceCf() & 0xFF) >> 4) == 0xF) {
                    strName = (new String(temp, "UCS-2")).trim();
                } else if ((list[i].getServiceCf() >> 4) == 0x6) {
                    strName = (new String(temp, "UTF-8")).trim();
                } else {
                    // Each byte is masked with 0xFF so bytes above 0x7F index 128..255 instead of
                    // going negative; for example, byte -1 becomes index 255.
                    for (int index = 0; index < list[i].getServiceLabelName().length; index++) {
                        strName += Utils.CharsetName[list[i].getServiceLabelName()[index] & 0xFF];
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset name leaves strName as "", so the row shows an empty
                // name.
                e.printStackTrace();
            }
            DabLog.LOGD(TAG, "strName=" + strName);
            myViewHolder.tvName.setText(strName);
        } else {
            myViewHolder.tvName.setText("");
        }

        // Listeners are set again on every bind and replace those on the reused view; the listener
        // field is read at click time, so a null listener just ignores the click.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnRecyclerViewClickListener != null) {
                    mOnRecyclerViewClickListener.onRecyclerViewItemClick(view);
                }
            }
        });

        myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnRecyclerViewClickListener != null) {
                    mOnRecyclerViewClickListener.onRecyclerViewItemLongClick(view);
                }
                // Returning true consumes the long click, so the plain click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.length;
    }


    public  static class MyViewHolder extends RecyclerView.ViewHolder {
        FrameLayout fLayout;
        TextView tvNumber;
        TextView tvName;
        public MyViewHolder(View itemView) {
            super(itemView);
            fLayout = (FrameLayout) itemView.findViewById(R.id.recyler_view_item);
            tvNumber = (TextView) itemView.findViewById(R.id.tv_item_no);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
        }
    }

    /**
     * Any index is stored as given, including -1; notifyDataSetChanged rebinds all rows so both
     * the old and the new highlight are redrawn.
     */
    public void setSelectIndex(int nIndex) {
        this.nSelectIndex = nIndex;
        this.notifyDataSetChanged();
    }

    /**
     * Both callbacks receive only the clicked row's itemView.
     */
    interface onRecyclerViewClickListener {
        void onRecyclerViewItemClick(View view);
        void onRecyclerViewItemLongClick(View view);
    }
}
