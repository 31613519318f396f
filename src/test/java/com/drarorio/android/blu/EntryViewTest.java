/*
 * Drives the app into the Welcome entry view and checks it end to end. Both images must decode at
 * their expected pixel widths, and the four buttons must carry their labels, text colour and
 * rounded, stroked backgrounds. Clicking the buttons dials a number, starts the scanner, opens a
 * news detail and switches to tab 2. The three helpers read the current fragment's view afresh on
 * each call, so they stay valid after navigation replaces that fragment.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The entry view ("Welcome"): its two images and four styled buttons with their actions. */
public class EntryViewTest extends AppTestBase {

    @Test
    public void welcomeShowsImagesAndStyledButtonsThatOpenTheirActions() {
        launchApp();
        clickRow("Welcome");
        waitFor("entry view", () -> model().getCurrentFragment() instanceof FragmentEntryView
                && model().getCurrentFragment().getView() != null);
        // picture = photo.png (64 x 48), picture_primary = logo.png (120 x 40)
        waitFor("images", () -> width(R.id.backgroundImage) == 64 && width(R.id.primaryImage) == 120);

        String[] names = {"Latest news", "Call us", "Scan code", "Open grid"};
        // Index i addresses both names[i] and button(i), so the label order must match the id
        // order button1 to button4.
        for (int i = 0; i < 4; i++) {
            Button button = button(i);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(names[i], button.getText().toString());
            assertEquals(0xFFFFFFFF, button.getCurrentTextColor()); // button_text_color
            GradientDrawable background = (GradientDrawable) button.getBackground();
            assertEquals(0xFF0A7CFF, background.getColor().getDefaultColor()); // button_background_color
            assertEquals(3, shadowOf(background).getStrokeWidth()); // button_line_size 1, times 3
            assertEquals(0xFF005BBB, shadowOf(background).getStrokeColor());
            assertEquals(12f, background.getCornerRadius(), 0f); // button_line_radius 4, times 3
        }

        button(1).performClick(); // doCall
        // Each click is checked right after it, because getNextStartedActivity hands back the
        // recorded starts one at a time, in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+49301234567", intent.getDataString());
        button(2).performClick(); // doScanner
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        button(0).performClick(); // a detail loaded from its interface
        // page() is null until the detail view exists and has loaded HTML, so the wait keeps
        // polling instead of failing on a null.
        waitFor("news detail", () -> model().getCurrentFragment() instanceof FragmentDetail && page() != null
                && page().data.contains("Summer festival"));

        activity.onBackPressed();
        waitFor("entry view again", () -> model().getCurrentFragment() instanceof FragmentEntryView
                && model().getCurrentFragment().getView() != null);
        button(3).performClick(); // tab2
        // Idling the main looper lets work posted by the click run before the tag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t2_root", model().getCurrentFragment().getTag());
    }

    private ShadowWebView.LoadDataWithBaseURL page() {
        View view = model().getCurrentFragment().getView();
        // Returns null while the fragment has no view, which lets this helper be used inside a
        // waiting condition.
        return view == null ? null : shadowOf((WebView) view.findViewById(R.id.detailContent)).getLastLoadDataWithBaseURL();
    }

    private Button button(int i) {
        int[] ids = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        return (Button) model().getCurrentFragment().getView().findViewById(ids[i]);
    }

    private int width(int id) {
        ImageView image = (ImageView) model().getCurrentFragment().getView().findViewById(id);
        Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        // -1 stands for no decoded bitmap yet, so the width comparisons above stay false until the
        // image is set.
        return bitmap == null ? -1 : bitmap.getWidth();
    }
}
