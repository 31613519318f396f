package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;

/** The account list, picking an account, reloading it and coming back to it. */
public class AccountListTest extends AppTestBase {

    @Test
    public void listsAccountsOpensOneReloadsAndReturns() throws JSONException {
        launchApp();
        activity.onToolbarLoadApplistButtonClick(null);
        waitForRows("applist");
        assertEquals("", model().getCurrentAppAuthcode());
        assertTrue(texts(list()).contains("Demo XML"));

        activity.onToolbarReloadButtonClick(null);
        waitForRows("applist");

        // this account's content config comes as XML, so the parseXML fallback builds it
        clickRow("Demo XML");
        waitForRows("main_root");
        assertEquals("DEMO_XML", model().getCurrentAppAuthcode());
        assertEquals("Gallery", ((TextView) model().getTabbarMenu2().getChildAt(1)).getText().toString());

        activity.onToolbarLoadApplistButtonClick(null);
        waitForRows("applist");
        assertTrue(texts(list()).contains("Sample App"));
    }
}
