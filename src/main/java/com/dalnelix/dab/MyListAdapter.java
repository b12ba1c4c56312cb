/*
 * Backs a ListView of plain strings, one row per array element, with at most one row shown as
 * selected. getView inflates a row once and keeps its TextView in ViewHolder, then sets the text
 * and the selected state from mSelectIdx. setSelect changes that index but does not trigger a
 * redraw itself.
 */
package com.dalnelix.dab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnelix.util.DabLog;

public class MyListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mPtyList;
	private int mSelectIdx = -1;

	public MyListAdapter(Context context, String[] ptyList) {
		this.mInflater = LayoutInflater.from(context);
		mSelectIdx = -1;
		this.mPtyList = ptyList;
	}

	/**
	 * Only stores the index, so rows show the change the next time getView runs for them, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelect(int pos) {
		mSelectIdx = pos;
	}

	/**
	 * An index at or past the end reads back as -1, while negative values are returned as they
	 * are; with 5 items, index 7 gives -1 and index 3 gives 3.
	 */
	public int getSelect() {
		if (mSelectIdx < mPtyList.length)
			return mSelectIdx;
		else
			return -1;
	}

	public final class ViewHolder {

		public TextView ptyTextView;
	}

	public int getCount() {
		return mPtyList.length;
	}

	@Override
	public Object getItem(int position) {

		return mPtyList[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pty_item, null);

			holder.ptyTextView = (TextView) convertView
					.findViewById(R.id.pty_list_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String strValue = "";
		if (position < mPtyList.length) {
			strValue = mPtyList[position];
		} else {
			strValue = "";
		}
		holder.ptyTextView.setText(strValue);

		DabLog.LOGD("devuser", "mSelectIdx=" + mSelectIdx);

		// Other rows are cleared explicitly because reused views keep their old selected state.
		if (mSelectIdx == position && holder.ptyTextView != null)
			holder.ptyTextView.setSelected(true);
		else {
			if (holder.ptyTextView != null)
				holder.ptyTextView.setSelected(false);
		}

		return convertView;
	}
}
