/*
 * Modal message dialog with one button that shows HTML-formatted text and runs an optional click
 * callback after it closes. The back key and outside touches cannot cancel it, so the button is
 * the way to close it. The layout and text view are set up in onCreate, which the platform runs on
 * the first show. That is why show(message, listener) calls super.show() before it touches the
 * text view. Each dismiss clears the text.
 */
package com.dalvevo.android.internal.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvevo.android.R;

public class CustomDialog extends Dialog {
    /**
     * Set from the constructor's context when that context is an activity, and refreshed from
     * getOwnerActivity once the dialog is attached to the window.
     */
    private Activity mOwnerActivity;
    private TextView textView = null;
    private View.OnClickListener mClickListener = null;


    public CustomDialog(Context context) {
        super(context, R.style.CoreAppTheme_Dialog);

        // A context that is not an activity leaves no owner, so the screen-size adjustment is
        // skipped later.
        mOwnerActivity = context instanceof Activity ? (Activity) context : null;
        if (mOwnerActivity != null) {
            setOwnerActivity(mOwnerActivity);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        mOwnerActivity = this.getOwnerActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            adjustDialogByScreenSize(dialogWindow, lp);
        }

        textView = findViewById(R.id.text_view);

        View btnClose = findViewById(R.id.button);
        // The dialog is dismissed before the listener runs, so by the time the callback runs this
        // dialog is closed and its text is cleared.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        textView.setText("");
    }

    /**
     * Measures the owner's display in dp and takes the smaller side. All three size bands set
     * WRAP_CONTENT for width and height, and only the band of 600 dp or less writes the attributes
     * back with setAttributes. For example, 1080×1920 px at density 3 gives 360 dp, which falls in
     * that last band. Without an owner activity nothing changes.
     */
    private void adjustDialogByScreenSize(Window window, WindowManager.LayoutParams layoutParams) {
        try {
            if (getOwnerActivity() != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getOwnerActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                float density = metrics.density;
                float smallestWidth = Math.min(width / density, height / density);
                if (smallestWidth > 720) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (smallestWidth > 600) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(layoutParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super.show() comes first because on the first call it runs onCreate, which assigns textView.
     * The message is parsed as HTML.
     */
    public void show(String message, View.OnClickListener clickListener) {
        super.show();
        try {
            textView.setText(Html.fromHtml(message));
            mClickListener = clickListener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
