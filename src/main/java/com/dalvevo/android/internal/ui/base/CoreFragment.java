/*
 * Base fragment that scales its panel to the screen once its view is created and sets a title
 * supplied by the subclass. The subclass provides the title and the activity used for screen size
 * and orientation. That orientation picks a width-based or a height-based scale, using the same
 * formulas as the activity base class. It also offers a one-second throttle for repeated actions.
 */
package com.dalvevo.android.internal.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvevo.android.R;
import com.dalvevo.android.utils.CommonUtil;

public abstract class CoreFragment extends Fragment {
    /**
     * Time of the last isEnoughTime call, in milliseconds. Starting at 0 lets the first call pass.
     */
    protected long mStartTime = 0;

    /**
     * Returns true when at least 1000 ms have passed since the previous call, and records the
     * current time either way. After a passing call at t, calls at t+600 and t+1200 both return
     * false, because each one moves mStartTime forward.
     */
    protected boolean isEnoughTime() {
        long curTime = System.currentTimeMillis();
        boolean result = curTime - mStartTime >= 1000;
        mStartTime = curTime;

        return result;
    }

    protected abstract String getFragmentTitle();

    /**
     * Must be non-null by onViewCreated, since it is used for screen size and orientation.
     */
    protected abstract Activity getOwnActivity();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (CommonUtil.isOrientationPortrait(getOwnActivity())) {
            updatePortraitMode(view);
        } else {
            updateLandscapeMode(view);
        }

        updateFragmentTitle(view, getFragmentTitle());
    }

    /**
     * Does nothing when the view has no tv_fragment_title.
     */
    public void updateFragmentTitle(View view, String title) {
        TextView txtTitle = view.findViewById(R.id.tv_fragment_title);
        if (txtTitle != null) {
            txtTitle.setText(title);
        }
    }

    /**
     * The scale is screenHeight / 1080 × 880 / the panel's layout height, capped at 1.4. For
     * example, a 1080 px tall screen with an 800 px tall panel gives 1.1. The shadow view
     * iv_shadow must exist whenever root_view does.
     */
    private void updateLandscapeMode(View view) {
        View mainView = view.findViewById(R.id.root_view);
        if (mainView != null) {
            final float SCALE = 880;
            float scaleValue = CommonUtil.getScreenHeight(getOwnActivity()) / 1080f * SCALE / mainView.getLayoutParams().height;
            if (scaleValue > 1.4) {
                scaleValue = 1.4f;
            }
            mainView.setScaleX(scaleValue);
            mainView.setScaleY(scaleValue);

            ImageView imvShadow = view.findViewById(R.id.iv_shadow);

            imvShadow.setScaleX(scaleValue);
            imvShadow.setScaleY(scaleValue);
        }
    }

    private void updatePortraitMode(View view) {
        View mainView = view.findViewById(R.id.root_view);
        if (mainView != null) {
            int rootWidth = CommonUtil.getScreenWidth(getOwnActivity());
            int viewWidth = mainView.getLayoutParams().width;

            final float SCALE = 990;
            // For example, a 1440 px wide screen gives newWidth 1320. With a 1000 px wide view,
            // the scale is 1.32.
            float newWidth = rootWidth / 1080f * SCALE;
            float scaleValue = newWidth / viewWidth;

            // For example, a 1600 px wide screen over a 1000 px view gives about 1.47, which is
            // cut to 1.4.
            if (scaleValue > 1.4) {
                scaleValue = 1.4f;
            }

            Log.d("CoreFragment", "updatePortraitMode: screenWidth: " + rootWidth);
            Log.d("CoreFragment", "updatePortraitMode: viewWidth: " + viewWidth);
            Log.d("CoreFragment", "updatePortraitMode: newWidth: " + newWidth);
            Log.d("CoreFragment", "updatePortraitMode: scaleValue: " + scaleValue);

            mainView.setScaleX(scaleValue);
            mainView.setScaleY(scaleValue);

            ImageView imvShadow = view.findViewById(R.id.iv_shadow);

            imvShadow.setScaleX(scaleValue);
            imvShadow.setScaleY(scaleValue);
        }
    }
}
