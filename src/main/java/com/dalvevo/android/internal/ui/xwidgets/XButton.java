/*
 * Button that replaces its typeface with a bundled Gilroy font chosen from the android:textStyle
 * attribute set in XML.
 */
package com.dalvevo.android.internal.ui.xwidgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class XButton extends AppCompatButton {
    public XButton(Context context) {
        super(context);
        init(context, null);
    }

    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Only XML inflation supplies attrs, so buttons created in code keep the default font.
     * textStyle bold (value 1) loads demibold; any other value, including bold|italic (3) or no
     * value (0), loads medium. Errors while loading the asset are printed and ignored.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            try {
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
