/*
 * Base activity that keeps one reusable progress dialog and one message dialog, hides the soft
 * keyboard on every touch and scales its content to the screen on each resume. A subclass layout
 * needs R.id.fl_activity, which onResume stretches to the full screen size.
 * R.id.root_view_activity and R.id.iv_shadow_activity are scaled together when the root view is
 * present. Both dialogs are created on first use and dismissed in onStop.
 */
package com.dalvevo.android.internal.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevo.android.BuildConfig;
import com.dalvevo.android.R;
import com.dalvevo.android.internal.ui.dialog.CustomDialog;
import com.dalvevo.android.internal.ui.dialog.ProgressDialog;
import com.dalvevo.android.utils.CommonUtil;

public class CoreActivity extends AppCompatActivity {
    /**
     * Created on the first showProgress(true) and reused after that.
     */
    private ProgressDialog mProgressDialog;
    private CustomDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CoreActivity", "onCreate: isDebug" + BuildConfig.DEBUG);
    }

    /**
     * Showing twice does nothing extra, because a dialog that is already visible is left as it is.
     * Hiding before any show does nothing, since the field is still null. Exceptions are printed
     * and swallowed.
     */
    public void showProgress(final boolean show) {
        try {
            if (show) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(this);
                }

                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A visible message is dismissed first, so a new call replaces the current text instead of
     * stacking a second dialog.
     */
    public void showDialog(String message, View.OnClickListener clickListener) {
        try {
            if (mDialog == null) {
                mDialog = new CustomDialog(this);
            }
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog.show(message, clickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch anywhere in the window hides the keyboard of the focused view before the event
        // is dispatched as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissAll();
    }

    /**
     * Called from onStop, so no dialog stays attached once the activity is no longer visible.
     */
    protected void dismissAll() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout must contain fl_activity, or getLayoutParams throws on a null view.
        View rootView = findViewById(R.id.fl_activity);
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = CommonUtil.getScreenWidth(this);
        layoutParams.height = CommonUtil.getScreenHeight(this);
        rootView.setLayoutParams(layoutParams);

        if (CommonUtil.isOrientationPortrait(this)) {
            updatePortraitMode();
        } else {
            updateLandscapeMode();
        }
    }

    /**
     * The scale is screenHeight / 1080 × 880 / the view's layout height, capped at 1.4. For
     * example, a 1440 px tall screen gives 1173.3, and with a 1000 px tall view the scale is about
     * 1.17. The shadow image gets the same factor so it stays lined up with the panel.
     */
    private void updateLandscapeMode() {
        RelativeLayout mainView = findViewById(R.id.root_view_activity);
        if (mainView != null) {
            final float SCALE = 880;
            float scaleValue = CommonUtil.getScreenHeight(this) / 1080f * SCALE / mainView.getLayoutParams().height;
            if (scaleValue > 1.4) {
                scaleValue = 1.4f;
            }
            mainView.setScaleX(scaleValue);
            mainView.setScaleY(scaleValue);

            ImageView imvShadow = findViewById(R.id.iv_shadow_activity);

            imvShadow.setScaleX(scaleValue);
            imvShadow.setScaleY(scaleValue);
        }
    }

    /**
     * Works like the landscape case but uses widths and 990. For example, a 1080 px wide screen
     * and a 900 px wide view give 990 / 900 = 1.1.
     */
    private void updatePortraitMode() {
        RelativeLayout mainView = findViewById(R.id.root_view_activity);
        if (mainView != null) {
            final float SCALE = 990;
            float scaleValue = CommonUtil.getScreenWidth(this) / 1080f * SCALE / mainView.getLayoutParams().width;
            if (scaleValue > 1.4) {
                scaleValue = 1.4f;
            }
            mainView.setScaleX(scaleValue);
            mainView.setScaleY(scaleValue);

            ImageView imvShadow = findViewById(R.id.iv_shadow_activity);

            imvShadow.setScaleX(scaleValue);
            imvShadow.setScaleY(scaleValue);
        }
    }
}
