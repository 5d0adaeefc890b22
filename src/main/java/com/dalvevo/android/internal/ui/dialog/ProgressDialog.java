package com.dalvevo.android.internal.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.dalvevo.android.R;

/**
 * A spinner shown while a request runs; it cannot be cancelled by the user.
 */
public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context) {
        super(context, R.style.CoreAppTheme_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(new ProgressBar(context));
    }
}
