/*
 * Shows MainActivity.getListInfos() as an expandable list, with each entry as a group row (number,
 * frequency, ensemble label) and each of its services as a child row. onCreateView sets listeners
 * so that expanding a group collapses every other one and a group click toggles that group. A
 * child click stores its group and child in the static currentpostionP/currentpostionC and flips
 * MainActivity.showPlayFragment. ElvAdapter reads the shared list on every call instead of keeping
 * a copy. Its refresh posts a message to a Handler that collapses one group and rebinds all rows;
 * refershAdapter and setAdapterChildSelect are the ways in from outside.
 */
package com.dalnelix.dab;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnelix.util.DabLog;
import com.dalnelix.util.Utils;

public class ListFragment extends Fragment {

	private View view;
	private ElvAdapter elvAdapter;
	private MainActivity mainActivity;
	private ExpandableListView elv;
	private ViewHolders groupHolders;
	private ViewHolders childHolders;
	/**
	 * Static, so the last tapped child survives the fragment being recreated and is shared by all
	 * instances; both start at 0, so the first group's first child is highlighted before any tap.
	 */
	public static int currentpostionC;
	public static int currentpostionP;
	/**
	 * -1 until a group is expanded; after that it keeps the last expanded group even once it has
	 * been collapsed.
	 */
	private int groupSelectIndex = -1;
	private Handler handler;
	private final static String	TAG = "ListFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 加载页面layout
		view = inflater.inflate(R.layout.fragment_list, null);
		mainActivity = (MainActivity) getActivity();

		// 得到view中的Listview对象
		elv = (ExpandableListView) view.findViewById(R.id.elv);
		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing each other group leaves only the new one open, and groupSelectIndex
                // records it for setGroupColl.
                for (int i = 0; i < elvAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        elv.collapseGroup(i);
                    } else {
                        groupSelectIndex = groupPosition;
                    }
                }
            }
        });

        elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                for (int i = 0; i < elvAdapter.getGroupCount(); i++) {
                    elv.isGroupExpanded(i);
                }
            }
        });

        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning true marks the click as handled, so the list does not toggle the group
                // a second time on top of this one.
                if (elv.isGroupExpanded(groupPosition)) {
                    elv.collapseGroup(groupPosition);
                } else {
                    elv.expandGroup(groupPosition);
                }
                return true;
            }
        });

        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
            	// Stored first so that later binds of child rows highlight this one.
            	currentpostionP = groupPosition;
            	currentpostionC = childPosition;
            	MainActivity.getListInfos().get(groupPosition);
            	MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition);
            	// Toggled rather than set, so each child tap reverses the flag's current value.
            	MainActivity.showPlayFragment = !MainActivity.showPlayFragment;
            	return true;
            }
        });
		
		// 创建List的Adapter
		elvAdapter = new ElvAdapter();

		// 给listview加上Adapter
		elv.setAdapter(elvAdapter);
		// Restores the stored selection when the view is rebuilt; the third argument also expands
		// that group.
		elv.setSelectedChild(currentpostionP, currentpostionC, true);

		return view;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        DabLog.LOGD(TAG, "size=" + MainActivity.getListInfos().size());
	}
	
	/**
	 * Collapses the group most recently recorded by the expand listener.
	 */
	public void setGroupColl() {
	    elv.collapseGroup(groupSelectIndex);
	}

	/**
	 * One holder class serves both row kinds: group rows fill only the group_ fields and child
	 * rows only the child_ fields.
	 */
	public class ViewHolders {
		TextView group_number;
		TextView group_freq;
		TextView group_ensemble;

		TextView child_number;
		TextView child_service;
		LinearLayout child_LinearLayout;

	}
	
	public class ElvAdapter extends BaseExpandableListAdapter {
	    
	    /**
         * 刷新Adapter
         * @param groupposition
         * */
        public void refresh(int groupposition) {
            // Going through the handler makes the collapse and redraw run later on the handler's
            // thread instead of inside the caller.
            Message message = Message.obtain();
            
            // 0 is the only code handleMessage acts on; arg1 carries the group to collapse.
            message.what = 0;
            message.arg1 = groupposition;
            handler.sendMessage(message);
            DabLog.LOGD(TAG, "refresh groupposition=" + groupposition);
        }
	    
	    public ElvAdapter() {
	        // Built without a Looper argument, so it is bound to the thread creating the adapter,
	        // which is the UI thread inside onCreateView.
	        handler = new Handler(){
	            public void handleMessage(Message message){
	                super.handleMessage(message);
	                switch (message.what) {
                        case 0:
                            int position = message.arg1;
                            // Collapses the given group, then re-reads all counts and rebinds
                            // every row from the shared list.
                            elv.collapseGroup(position);
                            elv.requestLayout();
                            notifyDataSetChanged();
                            
                            DabLog.LOGD(TAG, "handleMessage  position=" + position);
                            break;

                        default:
                            break;
                    }
	            }
	        };
	    }
		@Override
		public int getGroupCount() {
			// Counts come straight from the shared list on every call, so additions to it show up
			// after the next notifyDataSetChanged.
			return MainActivity.getListInfos().size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return MainActivity.getListInfos().get(groupPosition)
					.getServiceName().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return MainActivity.getListInfos().get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return MainActivity.getListInfos().get(groupPosition)
					.getServiceName().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds returns false, so the list does not track
			// rows by id across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A null convertView means a new row; otherwise the holder stored as its tag is reused
			// so findViewById runs once per view. groupHolders is a field overwritten on every
			// call and only used within it.
			if (convertView == null) {
				groupHolders = new ViewHolders();
				convertView = LayoutInflater.from(mainActivity).inflate(
						R.layout.parent_item, null);
				groupHolders.group_number = (TextView) convertView
						.findViewById(R.id.group_number);
				groupHolders.group_freq = (TextView) convertView
						.findViewById(R.id.group_freq);
				groupHolders.group_ensemble = (TextView) convertView
						.findViewById(R.id.group_ensemble);
				convertView.setTag(groupHolders);
			} else {
				groupHolders = (ViewHolders) convertView.getTag();
			}
			// Any exception while filling the row, such as a bad index or unsupported charset,
			// stops the filling, and a reused view then keeps the text it showed before.
			try {
				if (MainActivity.getListInfos() != null) {
					// The ensemble index is zero-based, so index 4 shows as "5".
					groupHolders.group_number.setText(""
							+ (MainActivity.getListInfos().get(groupPosition)
									.getEnsembleIndex() + 1));
					// Same rule as for service labels: upper nibble 0xF selects UCS-2, 0x6 selects
					// UTF-8, otherwise each byte maps through Utils.CharsetName; for example flag
					// 0x60 gives 0x60 >> 4 == 6.
					if (((MainActivity.getListInfos().get(groupPosition).getEnsembleCf() & 0xFF) >> 4) == 0xF) {
					    groupHolders.group_ensemble.setText((new String(MainActivity.getListInfos().get(groupPosition).getEnsembleLabelName(), "UCS-2")).trim());
					} else if ((MainActivity.getListInfos().get(groupPosition).getEnsembleCf() >> 4) == 0x6) {
					    groupHolders.group_ensemble.setText((new String(MainActivity.getListInfos().get(groupPosition).getEnsembleLabelName(), "UTF-8")).trim());
					} else {
					    String ensembleName = "";
					    for (int index = 0; index < MainActivity.getListInfos().get(groupPosition).getEnsembleLabelName().length; index++) {
                            // Masking with 0xFF turns a negative byte such as -32 into index 224.
                            ensembleName += Utils.CharsetName[MainActivity.getListInfos().get(groupPosition).getEnsembleLabelName()[index] & 0xFF];
                            DabLog.LOGD(TAG, "getEnsembleLabelName[" + index + "]=" 
                            + MainActivity.getListInfos().get(groupPosition).getEnsembleLabelName()[index]
                                    + "  ensembleName=" + ensembleName);
                        }
					    groupHolders.group_ensemble.setText(ensembleName.trim());
					}
							
					
					groupHolders.group_freq.setText(Utils
							.getFrequencyName(MainActivity.getListInfos().get(
									groupPosition).getFrequencyIndex()));
				}
			} catch (Exception e) {
				// entries that cannot be shown are left as they are
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				childHolders = new ViewHolders();
				convertView = LayoutInflater.from(mainActivity).inflate(
						R.layout.child_item, null);
				childHolders.child_number = (TextView) convertView
						.findViewById(R.id.child_number);
				childHolders.child_service = (TextView) convertView
						.findViewById(R.id.child_service);
                childHolders.child_LinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_child);
				convertView.setTag(childHolders);
			} else {
				childHolders = (ViewHolders) convertView.getTag();
			}
			try {
				if (MainActivity.getListInfos().get(groupPosition)
						.getServiceName() != null) {
				    // The highlight is worked out again on every bind from the static positions
				    // and cleared on reused views, so only the stored child shows as selected.
				    if (currentpostionP == groupPosition && currentpostionC == childPosition) {
				        childHolders.child_LinearLayout.setSelected(true);
				    } else {
				        childHolders.child_LinearLayout.setSelected(false);
				    }
					// childPosition 0 shows as "1".
					childHolders.child_number.setText(""
							+ (childPosition + 1));
					if (((MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceCf() & 0xFF) >> 4) == 0xF) {
					    childHolders.child_service.setText((new String(MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceLabelName(), "UCS-2")).trim());
					} else if ((MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceCf() >> 4) == 0x6) {
					    childHolders.child_service.setText((new String(MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceLabelName(), "UTF-8")).trim());
					} else {
					    String serviceName = "";
					    for (int index = 0; index < MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceLabelName().length; index++) {
					    	serviceName += Utils.CharsetName[MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceLabelName()[index] & 0xFF];
                            DabLog.LOGD(TAG, "getServiceLabelName[" + index + "]=" + MainActivity.getListInfos().get(groupPosition).getServiceName().get(childPosition).getServiceLabelName()[index] + "  serviceName=" + serviceName);
                        }
					    childHolders.child_service.setText(serviceName.trim());
					}
				}

			} catch (Exception e) {
				// entries that cannot be shown are left as they are
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true lets onChildClick fire for every child.
			return true;
		}

	}

	public void refershAdapter(final int groupposition) {
	    // Moves the refresh to the UI thread; getActivity() is dereferenced, so this only runs
	    // while the fragment is attached, and groupposition is final so the Runnable can capture
	    // it.
	    getActivity().runOnUiThread(new Runnable() {
            
            public void run() {
                elvAdapter.refresh(groupposition);
            }
        });
	}

    /**
     * Needs onCreateView to have run, since elv and elvAdapter are set there; it selects the
     * stored child, then refresh posts a collapse of that same group and a full redraw.
     */
    public void setAdapterChildSelect() {
        elv.setSelectedChild(currentpostionP, currentpostionC, true);
        elvAdapter.refresh(currentpostionP);
    }

}
