/*
 * Builds a four-entry menu and reports which entry the user picks. onCreateView fills viewMenus
 * with each entry's view and a type value, adjusts the types for portrait orientation and then for
 * the app config, attaches one click listener per entry and finally clicks a default entry. A
 * click that passes its listener's checks goes to selected, which clears the other entries and
 * forwards a remapped index plus the entry's type to the OnMenuItemClick set by the host.
 */
package com.dalvevo.android.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.CorePair;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.user.userinfo.User2Activity;
import com.dalvevo.android.utils.CommonUtil;
import com.dalvevo.android.utils.LoggerUtil;

import java.util.HashMap;

public class MenuFragment extends CoreFragment {
	public static final String TAG = "MenuFragment";
	
	/**
	 * Keys 0 to 3 map a menu view to its type value; the loops below rely on the keys running
	 * contiguously from 0 to size minus 1.
	 */
	private HashMap<Integer, CorePair<View, Integer>> viewMenus = null;
	
	@Override
	protected String getFragmentTitle() { return null; }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_menu, container, false);
		
		if(viewMenus == null) viewMenus = new HashMap<>();
		
		viewMenus.clear();
		viewMenus.put(0, new CorePair<>(fragment.findViewById(R.id.view_account), 1));
		viewMenus.put(1, new CorePair<>(fragment.findViewById(R.id.view_change_password), 1));
		viewMenus.put(2, new CorePair<>(fragment.findViewById(R.id.view_1), 0));
		viewMenus.put(3, new CorePair<>(fragment.findViewById(R.id.view_2), 0));
		
		// In portrait, entries 2 and 3 start with type 1 instead of 0.
		if(CommonUtil.isOrientationPortrait(getOwnActivity())) {
			viewMenus.get(2).second = 1;
			viewMenus.get(3).second = 1;
		}
		
		// Runs after the orientation step so the config can override entry 3's type; with only
		// setting06 on, the portrait type 1 becomes 0.
		configFromSetting();
		
		for(int i = 0; i < viewMenus.size(); i++)
			viewMenus.get(i).first.setOnClickListener(addListener(i));
		
		// Selects a default entry, 2 in portrait and 0 otherwise; if no OnMenuItemClick is set
		// yet, only the selected state changes.
		int index = CommonUtil.isOrientationPortrait(getOwnActivity()) ? 2 : 0;
		viewMenus.get(index).first.performClick();
		
		return fragment;
	}
	
	@Override
	protected User2Activity getOwnActivity() {
		return (User2Activity) getActivity();
	}
	
	/**
	 * Add listener for all view menu
	 * @param position of menu
	 * @return OnClickListener
	 */
	private View.OnClickListener addListener(final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entry 2 reacts only in portrait, entry 3 only while its type is not -1, and
				// entries 0 and 1 always react.
				switch(position) {
					case 3:
						if(viewMenus.get(position).second != -1) {
							selected(position);
							view.setSelected(true);
						}
						break;
					case 2: // only selectable in portrait
						if(CommonUtil.isOrientationPortrait(getOwnActivity())) {
							selected(position);
							view.setSelected(true);
						}
						break;
					default: // 0, 1
						selected(position);
						view.setSelected(true);
						break;
				}
			}
		};
	}
	
	/**
	 * Clears every other entry's selected state, then reports to the listener with a remapped
	 * index: 0 and 1 stay, 2 becomes 0 and 3 becomes 2, so clicking entry 3 with type 1 reports
	 * (2, 1).
	 */
	public void selected(int index) {
		
		// clear selection of all other menus
		for(int i = 0; i < viewMenus.size(); i++)
			if(i != index) {
				viewMenus.get(i).first.setSelected(false);
			}
		
		if(itemClick != null) {
			if(index != 2) {
				if(index != 3) {
					itemClick.onMenuItem(index, viewMenus.get(index).second);
				} else {
					itemClick.onMenuItem(2, viewMenus.get(index).second);
				}
			} else {
				itemClick.onMenuItem(0, viewMenus.get(index).second);
			}
		}
	}
	
	public void setClick(int index) {
		// Marks one entry selected without notifying the listener; a call before onCreateView, or
		// with an index outside 0 to 3, throws a NullPointerException that is logged, not
		// rethrown.
		try {
			viewMenus.get(index).first.setSelected(true);
			
			for(int i = 0; i < viewMenus.size(); i++) {
				if(i != index) {
					viewMenus.get(i).first.setSelected(false);
				}
			}
		} catch (Exception exception) {
			LoggerUtil.e(TAG, exception.getMessage());
		}
	}
	
	/**
	 * Show or hide menu 3 according to the app settings
	 */
	private void configFromSetting() {
		ESDKConfig config = ESdkProperties.self().getAppConfig();
		
		// Without a config, entry 3 keeps its orientation-based type and its visibility.
		if(config != null) {
			boolean can_show_gift_code = (config.isSetting05() || config.isSetting06());
			
			if(can_show_gift_code) {
				viewMenus.get(3).first.setVisibility(View.VISIBLE);
				
				if(config.isSetting05()) {
					viewMenus.get(3).second = 1;
				} else {
					viewMenus.get(3).second = 0;
				}
			} else {
				viewMenus.get(3).first.setVisibility(View.GONE);
			}
		}
	}
	
	private OnMenuItemClick itemClick = null;
	public void setOnMenuItemClickListener(OnMenuItemClick itemClick) {
		this.itemClick = itemClick;
	}
	
	public interface OnMenuItemClick {
		void onMenuItem(Integer index, Integer type);
	}
}
