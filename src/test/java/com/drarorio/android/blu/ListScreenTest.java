/*
 * Exercises the list screen against the stub server. It checks the parameters of the first request
 * and of a pull-to-refresh, the offline notice and its buttons, and the empty-search entry. It
 * also covers every kind of row action, settings that feed the next request, a failing request,
 * and a list left before its answer arrives. Rows are found by their visible text, and the stub
 * server's recorded requests show what was sent.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The list screen (FragmentList, ListAdapter) and the row actions of onListItemClickGlobal. */
public class ListScreenTest extends AppTestBase {

    /**
     * Builds each row afresh with no view to recycle and picks the first row whose text starts
     * with the name plus a newline, so the name must be the row's entire first line.
     */
    private boolean checked(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            if (texts(row).startsWith(name + "\n")) {
                return ((CheckBox) row.findViewById(R.id.list_checkbox)).isChecked();
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void loadsWithParametersRefreshesWarnsOfflineAndShowsTheEmptyEntry() {
        launchApp();
        String home = StubServer.lastRequest("home");
        // Before any setting is stored, filter and alerts are sent empty, and the platform
        // parameter comes last.
        assertTrue(home, home.contains("user=demo&filter=&alerts=&cbw=") && home.contains("&cbl=") && home.endsWith("&cbos=android"));

        System.clearProperty("stub.last.home");
        // The receiver count is taken before the pull and compared after it, so a refresh that
        // registers a receiver shows up as a difference.
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        SwipeRefreshLayout swipe = pull(R.id.swipe_refresh_content);
        waitFor("refreshed list", () -> !swipe.isRefreshing());
        // Equality with the first address shows that the refresh appends no second copy of the
        // parameters.
        assertEquals("the same address, its parameters once", home, StubServer.lastRequest("home"));
        assertTrue(texts(list()).contains("About us"));
        assertEquals("no download receiver for a list that downloads nothing", receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());

        // offline: the notice, OK asks again while still offline, Einstellungen opens the Wi-Fi settings
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(cm);
        net.setActiveNetworkInfo(null);
        pull(R.id.swipe_refresh_content);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).startsWith("Hinweis\nEs besteht anscheindend keine Verbindung"));
        // Confirming while still offline must show a fresh notice instead of loading, which is why
        // the new dialog is compared by identity with the first one.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(notice, again);
        assertTrue(again.isShowing());
        ((AlertDialog) again).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The neutral button is expected to open the system Wi-Fi settings screen.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        net.setActiveNetworkInfo(online);

        // a search that finds nothing shows the tab's configuration_tab1_data_empty entry
        activity.onSearchbarClick(null);
        // Three characters are enough to start a search, and the waiting condition also needs the
        // request to carry search=zzz.
        model().getEditTextSearch().setText("zzz");
        waitFor("empty search result", () -> StubServer.lastRequest("home").contains("search=zzz")
                && list() != null && list().getAdapter() != null);
        // The whole list text is just the empty entry's two lines, so no other row may be present.
        assertEquals("No entries\nNothing matches\n", texts(list()));
    }

    @Test
    public void rowActionsOpenViewsStartIntentsStoreSettingsGoBackAndRefresh() {
        launchApp();
        clickRow("News"); // parent_id main
        assertEquals("main", model().getCurrentFragment().getTag());
        // waitForRows hands back the list view it waited for, so that list's text can be read
        // directly.
        assertTrue(texts(waitForRows("main")).contains("Summer festival"));
        activity.onBackPressed();
        waitForRows("main_root");
        clickRow("More"); // no parent_id: the tab found on the back stack
        assertTrue(texts(waitForRows("main")).contains("Mail us"));
        assertTrue(StubServer.lastRequest("more").contains("user=demo&filter=&alerts=&cbw="));

        // each row does its own action, also after the hidden row (showInApp "No") before Website
        assertFalse(texts(list()).contains("Old website"));
        clickRow("Website");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.platform.example/files/webapp.html", intent.getDataString());
        clickRow("Call us");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+49301234567", intent.getDataString());
        clickRow("Mail us");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("info@platform.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Mail us", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        clickRow("Video");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.platform.example/files/intro.mp4", intent.getDataString());
        assertTrue(intent.getBooleanExtra("force_fullscreen", false));

        // settings: the input value and the checkbox go into ###settings_…### of the next call (refreshView)
        clickRow("Filter: Berlin");
        clickRow("Alerts");
        assertTrue(checked("Alerts"));
        clickRow("Refresh");
        // The expected row text holds the user, the stored filter and the alert state, so it can
        // only appear once the settings went into the refreshed request.
        waitFor("settings sent", () -> texts(list()).contains("user=demo filter=Berlin alerts=yes"));
        assertTrue(checked("Alerts"));
        clickRow("Alerts");
        clickRow("Refresh");
        waitFor("checkbox cleared", () -> texts(list()).contains("user=demo filter=Berlin alerts=no\n"));
        assertFalse(checked("Alerts"));

        clickRow("Back");
        waitForRows("main_root");
    }

    @Test
    public void aListWhoseRequestFailsStopsItsProgressAndRefresh() {
        launchApp();
        clickRow("More");
        waitForRows("main");
        clickRow("Broken list");
        // This is read right after the click, before the failing answer arrives, so the bar must
        // still be showing.
        assertEquals(View.VISIBLE, model().getProgressBar().getVisibility());
        waitFor("progress bar stopped", () -> model().getProgressBar().getVisibility() == View.GONE);
        SwipeRefreshLayout swipe = pull(R.id.swipe_refresh_content);
        // A failed request must also end the pull spinner, not only the progress bar.
        waitFor("refresh stopped", () -> !swipe.isRefreshing());
    }

    @Test
    public void aListLeftBeforeItsAnswerLeavesTheScreenBelowAsItIs() {
        launchApp();
        clickRow("News");
        FragmentList news = (FragmentList) model().getCurrentFragment();
        activity.onBackPressed();
        // Waiting on the left fragment's own content shows that its answer did arrive. The checks
        // after it show that this answer changed neither the current screen nor the activity.
        waitFor("the answer of the left list", () -> news.getJSONContentArray().length() > 0);
        assertEquals("main_root", model().getCurrentFragment().getTag());
        assertTrue(texts(waitForRows("main_root")).contains("About us"));
        assertFalse(activity.isFinishing());
    }
}
