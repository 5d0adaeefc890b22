/*
 * Builds a support screen inside the hosting LoginActivity. onCreateView inflates the layout,
 * fills in the hotline from the shared ESdkProperties config and the SDK version, and then wires
 * the click handlers. The account protection and restoration buttons check for a quick-play user
 * before asking the activity to move to another screen; otherwise they show a dialog. The back
 * arrow can be hidden with setIsHideButtonBack, but only if that is called before the view is
 * created.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.ui.base.CoreFragment;

public class SupportFragment extends CoreFragment {

    /**
     * Kept as a field because onApplyViews looks it up and onApplyEvents later attaches its
     * handler, so onApplyViews must run first.
     */
    private AppCompatImageView mImageViewBack;

    /**
     * Read only in onApplyViews, so a change after the view exists has no effect until the view is
     * recreated.
     */
    private boolean mIsHideButtonBack;

    public SupportFragment() {}

    @Override
    protected LoginActivity getOwnActivity() {
        return (LoginActivity) super.getActivity();
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_support);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        onApplyViews(view);
        onApplyEvents(view);
        return view;
    }

    private void onApplyViews(View view) {
        mImageViewBack = view.findViewById(R.id.iv_back);
        // INVISIBLE rather than GONE hides the arrow but keeps its space in the layout.
        mImageViewBack.setVisibility(mIsHideButtonBack ? View.INVISIBLE : View.VISIBLE);
        TextView tvHotLine = view.findViewById(R.id.tv_hotline_value);
        ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();
        // With no config loaded, the hotline keeps the layout's own text.
        if (esdkConfig != null) {
            tvHotLine.setText(esdkConfig.getHotline());
        }
        TextView tvVersionName = view.findViewById(R.id.tv_version_name);
        tvVersionName.setText(ESdk.getSdkVersion());
    }

    private void onApplyEvents(View view) {
        view.findViewById(R.id.bt_protect_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Protection needs an existing quick-play user and also isNotUpdateQuickPlay to be
                // true; each failed check shows its own message.
                if (ESdkProperties.self().getQuickPlayUser() != null) {
                    if (ESdkProperties.self().isNotUpdateQuickPlay()) {
                        getOwnActivity().moveTo(4);
                    } else {
                        getOwnActivity().showDialog(getString(R.string.str_update_once), null);
                    }
                } else {
                    getOwnActivity().showDialog(getString(R.string.str_not_have_quickplay), null);
                }
            }
        });

        view.findViewById(R.id.bt_restore_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restoration needs only an existing quick-play user, with no update check.
                if (ESdkProperties.self().getQuickPlayUser() != null) {
                    getOwnActivity().moveTo(6);
                } else {
                    getOwnActivity().showDialog(getString(R.string.str_not_have_quickplay), null);
                }
            }
        });

        mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back hands over to the activity's back handling, while the close icon below
                // finishes the whole activity.
                getOwnActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().finish();
            }
        });

        TextView tvHotLine = view.findViewById(R.id.tv_hotline_value);
        tvHotLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The config is read again at click time, so the dialed number follows the current
                // config; ACTION_DIAL only opens the dialer with the number filled in and does not
                // place the call.
                ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();
                if (esdkConfig != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+esdkConfig.getHotline()));
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Takes effect only if called before onCreateView.
     */
    public void setIsHideButtonBack(boolean mIsHideButtonBack) {
        this.mIsHideButtonBack = mIsHideButtonBack;
    }
}
