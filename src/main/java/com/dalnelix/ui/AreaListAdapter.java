/*
 * Fills a RecyclerView with the FM area names from the area_list string array and marks one row as
 * current. Rows stay empty until initialiseNewAreaList loads the array. onCurrentStationChanged
 * moves the highlight, and a tap passes the row's position to MainActivity.handleAreaClicked.
 */
package com.dalnelix.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnelix.dab.MainActivity;
import com.dalnelix.dab.R;

/**
 * The list of FM areas. A tap hands the position to the activity.
 */
public class AreaListAdapter extends RecyclerView.Adapter<AreaListAdapter.AreaItem> {
    private MainActivity playerActivity;
    /**
     * Starts empty, so getItemCount is 0 and nothing binds before initialiseNewAreaList runs.
     */
    private String[] areaList = new String[0];
    /* position of highlight */
    private int currentAreaIndex = -1;

    public class AreaItem extends RecyclerView.ViewHolder {
        TextView areaName;

        AreaItem(View areaItemView) {
            super(areaItemView);
            // The inflated root itself is cast, so area_item_layout must have a TextView as its
            // root.
            areaName = (TextView) areaItemView;
        }
    }

    public AreaListAdapter(MainActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @NonNull
    @Override
    public AreaItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AreaItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.area_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final AreaItem areaItem, int position) {
        areaItem.areaName.setText(areaList[position]);
        // Each bind sets the background both ways, so a recycled row never keeps an old highlight;
        // the start value -1 matches no row.
        areaItem.areaName.setBackgroundResource(position == currentAreaIndex ? R.color.colorPrimaryDark : R.color.backgroundGrey);
        areaItem.areaName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind, since rows can
                // shift after they are bound.
                playerActivity.handleAreaClicked(areaItem.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return areaList.length;
    }

    public void initialiseNewAreaList() {
        areaList = playerActivity.getResources().getStringArray(R.array.area_list);
        notifyDataSetChanged();
    }

    public void onCurrentStationChanged(int index) {
        currentAreaIndex = index;
        notifyDataSetChanged();
    }
}
