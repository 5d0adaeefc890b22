package com.dalvevo.android.internal.ui.xwidgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that renders every text it is given as HTML and, when inflated from XML, uses a Gilroy
 * font matched to android:textStyle.
 */
public class XTextView extends AppCompatTextView {
    public XTextView(Context context) {
        super(context);
        init(context, null);
    }

    public XTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Each setText overload that reaches this method has its text turned into a string and parsed
     * with Html.fromHtml. Spans on a styled CharSequence are not kept, only its plain string is
     * parsed, and null or empty text becomes an empty string. For example, "<b>Hi</b>" shows Hi in
     * bold.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence displayText = TextUtils.isEmpty(text) ? "" : Html.fromHtml(text.toString());
        super.setText(displayText, type);
    }

    /**
     * Only views with XML attributes get the custom font. textStyle bold loads demibold and any
     * other value loads medium, and asset errors are printed and ignored.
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
