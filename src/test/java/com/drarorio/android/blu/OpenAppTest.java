package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Opening the app by its authcode, from the backend and then from the cache. */
public class OpenAppTest extends AppTestBase {

    @Test
    public void opensAppFromBackendThenFromCache() {
        launchApp();
        assertEquals("YOUR_AUTHCODE", model().getCurrentAppAuthcode());
        assertEquals(0xFF0A7CFF, ((ColorDrawable) model().getToolbar().getBackground()).getColor());
        assertEquals("Home", ((TextView) model().getTabbarMenu1().getChildAt(1)).getText().toString());
        // the translation entry renames "Events" for English
        assertEquals("Calendar", ((TextView) model().getTabbarMenu4().getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, model().getTabbar().getVisibility());
        assertTrue(texts(list()).contains("About us"));

        controller.pause().stop().destroy();
        launch(new Intent(Intent.ACTION_MAIN));
        // the cached configs build the tabs at once, before any answer from the backend
        assertEquals(View.VISIBLE, model().getTabbarMenu4().getVisibility());
        assertEquals("main_root", model().getCurrentFragment().getTag());
        waitForRows("main_root");
    }
}
