/*
 * Covers the chrome around the content: tab switching with selected colours, back navigation
 * across tabs, and the search bar with its three-character threshold, reset and cancel. It also
 * covers the filter button title, the option menu, the header right button, a push intent that
 * opens a template with an id, and the launch counter sent to analytics. Most checks read views
 * through the model and wait on the current fragment's tag, view and progress bar before
 * asserting. Requests are checked through the stub server's recorded calls.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;

import stubs.StubServer;

/** The main screen: tabs and back, search and filter, option menu and right button, push, launch counter. */
public class MainScreenTest extends AppTestBase {
    /**
     * SELECTED is the text colour of both children of the selected tab, and NORMAL is used for
     * every other tab.
     */
    private static final int SELECTED = 0xFF0A7CFF;
    private static final int NORMAL = 0xFF8E8E93;

    private Fragment current() {
        return model().getCurrentFragment();
    }

    /** Waits until the screen with the tag has loaded its content (the progress bar is hidden again). */
    private void waitForScreen(String tag, Class<?> type) {
        // Content counts as loaded only once the tag matches, the view exists and the progress bar
        // is hidden. The class check after it uses getClass, so a subclass would fail.
        waitFor(tag, () -> tag.equals(current().getTag()) && current().getView() != null
                && model().getProgressBar().getVisibility() == View.GONE);
        assertEquals(type, current().getClass());
    }

    /** The page a detail screen shows, or null before it is loaded. */
    private static String page(Fragment detail) {
        // Any step of this chain may be missing while a detail is still loading, and a missing
        // step yields null instead of throwing.
        WebView web = detail == null || detail.getView() == null ? null : (WebView) detail.getView().findViewById(R.id.detailContent);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Tab n shows its icon and name in the selected colour, the other tabs in the normal colour. */
    private void assertTab(int n, String icon, String name) {
        // n is one-based, so tab n sits at index n - 1. Child 0 of each tab is the icon and child
        // 1 is the name.
        RelativeLayout[] tabs = {model().getTabbarMenu1(), model().getTabbarMenu2(), model().getTabbarMenu3(), model().getTabbarMenu4()};
        assertEquals(icon, ((TextView) tabs[n - 1].getChildAt(0)).getText().toString());
        assertEquals(name, ((TextView) tabs[n - 1].getChildAt(1)).getText().toString());
        for (int i = 0; i < 4; i++) {
            for (int child = 0; child < 2; child++) {
                // With n = 2, index 1 expects SELECTED for icon and name, while indexes 0, 2 and 3
                // expect NORMAL.
                assertEquals("tab " + (i + 1), i == n - 1 ? SELECTED : NORMAL, ((TextView) tabs[i].getChildAt(child)).getCurrentTextColor());
            }
        }
        assertEquals(View.VISIBLE, model().getTabbar().getVisibility());
    }

    @Test
    public void tabsShowTheirRootScreensAndBackReturnsToThePreviousOne() throws JSONException {
        launchApp();
        assertTab(1, "⌂", "Home");
        activity.onTabbarMenu2Click(null);
        waitForScreen("t2_root", FragmentStaggeredGrid.class);
        assertTab(2, "▦", "Grid");
        activity.onTabbarMenu3Click(null);
        waitForScreen("t3_root", FragmentMap.class);
        assertTab(3, "◈", "Map");
        activity.onTabbarMenu4Click(null);
        waitForScreen("t4_root", FragmentCalendar.class);
        assertTab(4, "▤", "Calendar");
        // the four tabs fill the bar; the blank option button of a tab without option entry does nothing
        assertEquals(model().getTabbar().getWidth(), model().getTabbarMenu4().getRight());
        model().getToolbarOptionMenuButton().performClick();
        assertEquals("t4_root", current().getTag());

        activity.onBackPressed();
        waitForScreen("t3_root", FragmentMap.class);
        assertTab(3, "◈", "Map");
        assertEquals("◎", model().getToolbarOptionMenuButton().getText().toString());

        // a screen below tab 1 shows its title and the back button; the toolbar back button returns to the tab
        activity.onTabbarMenu1Click(null);
        waitForRows("main_root");
        clickRow("News");
        waitForRows("main");
        assertEquals("News", model().getToolbarTitle().getText().toString());
        assertEquals(View.VISIBLE, model().getToolbarTitle().getVisibility());
        assertEquals(View.VISIBLE, model().getToolbarBackButton().getVisibility());
        assertEquals(View.GONE, model().getSearchbar().getVisibility());
        assertTab(1, "⌂", "Home");
        model().getToolbarBackButton().performClick();
        waitForRows("main_root");
        assertEquals(View.GONE, model().getToolbarTitle().getVisibility());
        assertEquals(View.GONE, model().getToolbarBackButton().getVisibility());
        assertEquals(View.VISIBLE, model().getSearchbar().getVisibility());

        // back walks the tabs shown before; the last back finishes the activity
        activity.onBackPressed();
        // Tab 1 was chosen again after tab 3, and tab 4 had already been left by back. So back now
        // visits tab 3, then tab 2, then the tab 1 root, and one more back ends the activity.
        assertEquals("t3_root", current().getTag());
        activity.onBackPressed();
        assertEquals("t2_root", current().getTag());
        assertTab(2, "▦", "Grid");
        activity.onBackPressed();
        assertEquals("main_root", current().getTag());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchShowsTheFoundRowsAndCancelRestoresTheTab() {
        launchApp();
        Fragment root = current();
        View reset = activity.findViewById(R.id.reset_icon);
        EditText edit = model().getEditTextSearch();
        assertEquals(View.VISIBLE, model().getSearchbar().getVisibility());
        activity.onSearchbarClick(null);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.VISIBLE, model().getTextViewCancel().getVisibility());
        assertEquals(View.GONE, model().getTabbar().getVisibility());

        edit.setText("ne");
        // Two typed characters leave the same fragment in place, and appending a third below
        // starts the search.
        assertSame("two characters do not search", root, current());
        assertEquals(View.VISIBLE, reset.getVisibility());
        edit.append("w");
        waitFor("search results", () -> current() != root && list() != null && list().getAdapter() != null);
        // The home list request must carry the typed text as its search parameter.
        assertTrue(StubServer.lastRequest("home"), StubServer.lastRequest("home").contains("&search=new"));
        String found = texts(list());
        assertTrue(found, found.contains("News") && found.contains("Latest news") && !found.contains("About us"));
        assertEquals(View.GONE, model().getTabbar().getVisibility());

        activity.onResetClick(null);
        assertEquals("", edit.getText().toString());
        // Reset empties the field and hides its own icon again.
        assertEquals(View.GONE, reset.getVisibility());

        activity.onCancelClick(null);
        waitForRows("main_root");
        assertTrue(texts(list()).contains("About us"));
        // After cancel, the reloaded home request no longer carries any search parameter.
        assertFalse(StubServer.lastRequest("home").contains("search="));
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.GONE, model().getTextViewCancel().getVisibility());
        assertEquals(View.VISIBLE, model().getTabbar().getVisibility());
    }

    @Test
    public void filterButtonTitleFollowsTheStoredFilter() throws JSONException {
        launchApp();
        // filter_title: no setting stored yet, so the <empty> part in the device language (<lid:en>)
        assertEquals(View.VISIBLE, model().getFilterButton().getVisibility());
        assertEquals("Filter", model().getFilterButtonText().getText().toString());
        model().getFilterButton().performClick();
        // The filter button opens the list tagged mo, whose toolbar title matches the button.
        waitForRows("mo");
        assertEquals("Filter", model().getToolbarTitle().getText().toString());
        // the filter rows store the setting (actionSetPrivateSetting); "Done" goes back, and the title shows <notempty>
        clickRow("Berlin");
        clickRow("Done");
        waitForRows("main_root");
        assertEquals("Filter: Berlin", model().getFilterButtonText().getText().toString());
        // a filter_title without markup is the title as it stands
        activity.onTabbarMenu4Click(null);
        waitFor("tab 4", () -> "t4_root".equals(model().getCurrentFragment().getTag()));
        assertEquals("All places", model().getFilterButtonText().getText().toString());
    }

    @Test
    public void optionMenuAndHeaderRightButton() throws JSONException {
        launchApp();
        // Tab 1's option button shows its menu glyph and opens the list tagged mo together with a
        // back button.
        assertEquals("≡", model().getToolbarOptionMenuButton().getText().toString());
        model().getToolbarOptionMenuButton().performClick();
        waitForRows("mo");
        String menu = texts(list());
        assertTrue(menu, menu.contains("Favourites") && menu.contains("Media library") && menu.contains("Imprint"));
        assertEquals(View.VISIBLE, model().getToolbarBackButton().getVisibility());
        activity.onToolbarBackButtonClick(null);
        waitForRows("main_root");
        assertEquals(View.GONE, model().getToolbarBackButton().getVisibility());

        // the header right button of tab 1 (configuration_tab1_option_right) opens its modal detail
        assertEquals("Info", model().getToolbarButton().getText().toString());
        assertEquals("★", model().getToolbarButtonThemify().getText().toString());
        assertEquals(View.VISIBLE, model().getToolbarButtonThemify().getVisibility());
        TextView button = model().getToolbarButton();
        // The button must be at least as wide as its paddings plus the measured width of its
        // label; otherwise the label would be clipped.
        assertTrue("Info is cut", button.getWidth() >= button.getTotalPaddingLeft() + button.getTotalPaddingRight() + button.getPaint().measureText("Info"));
        // The icon must be wider than its paddings alone, so some room is left for the glyph.
        assertTrue("icon has no width", model().getToolbarButtonThemify().getWidth() > model().getToolbarButtonThemify().getTotalPaddingLeft() + model().getToolbarButtonThemify().getTotalPaddingRight());
        model().getToolbarButton().performClick();
        // The modal detail is looked up by its fragment tag, not as the current fragment.
        waitFor("modal detail", () -> page(activity.getSupportFragmentManager().findFragmentByTag("detailView")) != null);
        assertTrue(page(activity.getSupportFragmentManager().findFragmentByTag("detailView")).contains("Information about the sample app."));

        // tab 3's option is actionSetUserPosition: the map asks for the location permission
        activity.onTabbarMenu3Click(null);
        waitForScreen("t3_root", FragmentMap.class);
        model().getToolbarOptionMenuButton().performClick();
        // Only the first requested permission is checked, because the request itself is what the
        // map option must trigger.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushOpensItsTemplateWithTheId() {
        launchApp();
        // The first activity is torn down so that the next launch starts from the push intent.
        controller.pause().stop().destroy();
        // The extra names the news template and the id n2, which the checks below find in the
        // screen tag, the news request and the page text.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("custom", "news:n2"));
        assertEquals("main", current().getTag());
        waitFor("push detail", () -> page(current()) != null);
        assertTrue(StubServer.lastRequest("news").contains("id=n2"));
        assertTrue(page(current()).contains("New opening hours"));
    }

    @Test
    public void eachStartInsideTheAppSendsTheLaunchCounter() {
        // Hits are compared with the total read before the loop, so only hits from these starts
        // count.
        int before = StubServer.analyticsHits("YOUR_TRACKING_ID");
        for (int start = 1; start <= 4; start++) {
            launchApp();
            // Start k expects exactly k more hits; for example, the third start waits for before +
            // 3.
            int hits = before + start;
            waitFor("hit " + start, () -> StubServer.analyticsHits("YOUR_TRACKING_ID") == hits);
            // The counter sent with the last hit must equal the number of starts in this loop, 1
            // to 4.
            assertEquals(start, counter());
            assertTrue(StubServer.lastRequest("analytics").contains("app_id=Blu"));
            // Destroying the activity at the end of each round lets the next launchApp count as a
            // new start.
            controller.pause().stop().destroy();
        }
    }

    private static int counter() {
        // Keeps only the digits after counter= in the last analytics request. If that part is
        // absent, the whole request text stays and parseInt throws NumberFormatException.
        return Integer.parseInt(StubServer.lastRequest("analytics").replaceAll(".*counter=(\\d+).*", "$1"));
    }
}
