/*
 * Material text input field that, when inflated from XML, turns off the full-screen landscape
 * editor and uses a Gilroy font matched to android:textStyle.
 */
package com.dalvevo.android.internal.ui.xwidgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputEditText;

public class XEditText extends TextInputEditText {
    public XEditText(Context context) {
        super(context);
        init(context, null);
    }

    public XEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Both the IME flag and the font are applied only when attributes are present. A field
        // created in code keeps the default full-screen editing and typeface. Only textStyle bold
        // picks demibold, and every other value picks medium. If the font asset throws, the IME
        // flag set just before stays in place.
        if (attrs != null) {
            try {
                // Keeps the field in place in landscape instead of opening the full-screen editor, and
                // keeps the IME action the layout declares.
                setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);

                int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
                if (textStyle == Typeface.BOLD) {
                    super.setTypeface(Typeface.createFromAsset(context.getAssets(), "gilroy_demibold.otf"));
                } else {
                    super.setTypeface(Typeface.createFromAsset(context.getAssets(), "gilroy_medium.otf"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
