/*
 * Robolectric tests of the SDK's custom text widgets and its message dialog, run inside an
 * AppCompatActivity that has been set up. They check that the four X widgets pick the demibold
 * font for a bold text style and the medium font for any other style, that XEditText keeps the
 * layout's IME action while adding the no-fullscreen flag, that XTextView parses HTML in setText,
 * and that CustomDialog shows parsed HTML and closes after running its button's listener.
 */
package com.dalvevo.android.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.ui.dialog.CustomDialog;
import com.dalvevo.android.internal.ui.xwidgets.XButton;
import com.dalvevo.android.internal.ui.xwidgets.XCheckBox;
import com.dalvevo.android.internal.ui.xwidgets.XEditText;
import com.dalvevo.android.internal.ui.xwidgets.XTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XWidgetsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void boldTextStyleTakesDemiboldAndAnyOtherTakesMedium() throws Exception {
        // Built attribute sets play the part of layout XML attributes.
        AttributeSet bold = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textStyle, "bold").build();
        AttributeSet italic = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textStyle, "italic").build();
        // Every widget type is built through its (Context, AttributeSet) constructor and held to
        // the same font rule.
        for (Class<? extends TextView> type : List.of(XButton.class, XCheckBox.class, XEditText.class, XTextView.class)) {
            assertEquals(type.getSimpleName(), "gilroy_demibold.otf", font(type, bold));
            // Italic is not bold, so it gets the medium font.
            assertEquals(type.getSimpleName(), "gilroy_medium.otf", font(type, italic));
        }
    }

    @Test
    public void xEditTextKeepsTheLayoutImeActionWithoutFullscreen() {
        AttributeSet next = Robolectric.buildAttributeSet().addAttribute(android.R.attr.imeOptions, "actionNext").build();
        // The expected value is the XML action ORed with IME_FLAG_NO_FULLSCREEN: the widget adds
        // the flag without replacing the action.
        assertEquals(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN, new XEditText(activity, next).getImeOptions());
    }

    @Test
    public void xTextViewRendersHtml() {
        XTextView view = new XTextView(activity);
        view.setText("<b>Gems</b> &amp; coins");
        // getText returns a Spanned, which shows setText parsed the HTML instead of displaying the
        // tags and the entity.
        Spanned text = (Spanned) view.getText();
        assertEquals("Gems & coins", text.toString());
        // Characters 0 to 4 are "Gems", which the <b> tag turned into a bold StyleSpan.
        assertEquals(Typeface.BOLD, text.getSpans(0, 4, StyleSpan.class)[0].getStyle());
    }

    @Test
    public void customDialogShowsTheMessageAndItsButtonRunsTheListener() {
        List<View> clicks = new ArrayList<>();
        // clicks::add records each View the listener is called with.
        new CustomDialog(activity).show("Saved <b>once</b>", clicks::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Saved once", ((TextView) dialog.findViewById(R.id.text_view)).getText().toString());
        dialog.findViewById(R.id.button).performClick();
        assertEquals(1, clicks.size());
        // Besides running the listener once, the click also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds the widget reflectively and reads the family name from Robolectric's typeface shadow,
     * which records the font file the typeface came from.
     */
    private String font(Class<? extends TextView> type, AttributeSet attrs) throws Exception {
        TextView view = type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
        return shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
    }
}
