/*
 * Exercises the detail screen through Robolectric. It loads pages built from config content or
 * from interface responses with templates, the toolbar header, the modal bottom sheet, the file
 * chooser, disabled refresh and an unknown content type. It also drives the web-app page's
 * JavaScript bridge, whose calls must run on a background thread and post their work to the main
 * looper. The helper methods read the current fragment's web view, and html() waits until that
 * view has received its data.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** The detail screen (content, templates, header, modal sheet, web app, file chooser) and the page's JS bridge. */
public class DetailScreenTest extends AppTestBase {

    @Test
    public void detailFromConfigAndFromInterfaceFillsTemplate() {
        launchApp();
        clickRow("About us"); // content in the config, template tpl1, category "info"
        String html = html();
        assertTrue(html, html.contains("<h1>About us</h1>") && html.contains("Detail with template")
                && html.contains("We are a sample company.") && html.contains("@font-face"));
        assertTrue(html.contains("Read more below.")); // <language id="en">
        // Only the English language block is kept. The "info" category adds no badge, and every
        // ### placeholder has been replaced.
        assertFalse(html, html.contains("Mehr dazu") || html.contains("badge") || html.contains("###"));
        assertEquals(View.GONE, view(R.id.detailImage).getVisibility()); // the picture is in the template

        activity.onBackPressed();
        waitForRows("main_root");
        clickRow("Latest news"); // the row names its interface, which answers news n1 (category "event")
        html = html();
        assertTrue(html, html.contains("<h1>Summer festival</h1>") && html.contains("<p class=\"badge\">Event</p>"));
        assertTrue(html, html.contains("<p class=\"seats\">120 seats</p>")); // a number fills the template too
        String news = StubServer.lastRequest("news");
        // The news request carries the item id followed by the cbw parameter and ends with the
        // device id as a session cookie parameter.
        assertTrue(news.contains("id=n1&cbw="));
        assertTrue(news.endsWith("&Cookie=PHPSESSID=" + model().getDeviceId()));
        // Clearing the recorded request makes lastRequest return null until the refresh sends a
        // new one, which is what the wait below detects.
        System.clearProperty("stub.last.news");
        SwipeRefreshLayout swipe = pull(R.id.swipe_refresh_content);
        waitFor("refreshed detail", () -> StubServer.lastRequest("news") != null && !swipe.isRefreshing());
        // Refreshing reuses the stored address, so its parameters must not be appended a second
        // time.
        assertEquals("the same address, its parameters once", news, StubServer.lastRequest("news"));

        activity.onBackPressed();
        waitForRows("main_root");
        activity.onToolbarOptionMenuClick(null);
        // The option menu's list lives in the fragment tagged "mo".
        waitForRows("mo");
        clickRow("Imprint"); // no picture: its <notempty> block goes
        html = html();
        assertTrue(html, html.contains("Sample Company") && !html.contains("<img") && !html.contains("###"));
    }

    @Test
    public void headerModalSheetFileChooserNorefreshAndUnknownType() throws Exception {
        launchApp();
        clickRow("Static page");
        String html = html();
        assertFalse(html.contains("<h1>")); // the title is in the toolbar
        // This page turns off pull-to-refresh.
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_refresh_content)).isEnabled());
        assertEquals("Static page", model().getToolbarTitle().getText().toString());
        assertEquals(View.VISIBLE, model().getToolbarTitle().getVisibility());
        assertEquals("Info", model().getToolbarButton().getText().toString());

        // a file input of the page: chooser started, its result handed to the page
        final Uri[][] chosen = new Uri[1][];
        // The app is expected to start exactly this intent for a result, as the check below it
        // confirms.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return pick; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        assertEquals(pick, shadowOf(activity).peekNextStartedActivityForResult().intent);
        // Robolectric has no WebView provider: a stand-in one whose parseResult gives the picked file
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        ReflectionHelpers.setStaticField(factory, "sProviderInstance",
                Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (proxy, method, args) -> parser));
        // Delivers the pick to the activity, which passes it on to the page's ValueCallback.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.png")));
        // Resets the static field so the proxy provider does not leak into other tests.
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", null);
        assertEquals("content://files/photo.png", chosen[0][0].toString());

        // The toolbar button opens the "info" detail in a modal bottom sheet, registered under the
        // tag "detailView".
        model().getToolbarButton().performClick(); // "info" is a modal detail
        shadowOf(Looper.getMainLooper()).idle();
        FragmentDetail sheet = (FragmentDetail) activity.getSupportFragmentManager().findFragmentByTag("detailView");
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.toolbar_modal).getVisibility());
        sheet.getView().findViewById(R.id.toolbarBackButton_modal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet's own back button dismisses it and removes its fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("detailView"));
        // the sheet left the toolbar of the page below as it was
        assertEquals("Static page", model().getToolbarTitle().getText().toString());
        assertEquals(View.VISIBLE, model().getToolbarButton().getVisibility());

        activity.onBackPressed();
        waitForRows("main_root");
        clickRow("Unknown view");
        // An unknown nextviewtype yields a German error page instead of failing.
        assertTrue(html().contains("Der Inhaltstyp CBUnknownView ist nicht definiert"));
    }

    @Test
    public void webAppPageAndItsBridge() throws Exception {
        launchApp();
        clickRow("Web app"); // page fetched from its link; the bridge functions go before its own script
        String html = html();
        // The bridge wrappers must be defined before the page's own script, so the page can call
        // them from the start.
        int bridge = html.indexOf("function CBcall(number) { Android.CBcall(number); }");
        assertTrue(html, bridge >= 0 && bridge < html.indexOf("function CBcallOld(number) { alert(number); }"));
        final Fragment webApp = model().getCurrentFragment();
        final JavaScriptInterface page = bridge();

        // Each call runs like a JavaScript bridge call, off the main thread, and then the posted
        // work runs.
        js(() -> page.CBcall("+49301234567"));
        assertEquals("tel:+49301234567", started(Intent.ACTION_DIAL).getDataString());
        js(() -> page.CBmail("info@platform.example"));
        assertEquals("info@platform.example", started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        js(() -> page.CBwebsite("https://www.platform.example/"));
        assertEquals("https://www.platform.example/", started(Intent.ACTION_VIEW).getDataString());
        js(() -> page.CBroute("Example Street 1"));
        // Spaces in the address are encoded as %20 in the geo query.
        assertEquals("geo:0,0?q=Example%20Street%201", started(Intent.ACTION_VIEW).getDataString());
        js(() -> page.CBcalendar("Town hall"));
        assertEquals("Town hall", started(Intent.ACTION_INSERT).getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        js(() -> page.CBvideo("https://www.platform.example/files/clip.mp4"));
        assertTrue(started(Intent.ACTION_VIEW).getBooleanExtra("force_fullscreen", false));

        // The load record is compared by reference below, so a reload with identical HTML still
        // counts as a new load.
        final ShadowWebView.LoadDataWithBaseURL before = shadowOf(webView()).getLastLoadDataWithBaseURL();
        js(() -> page.CBaction("refreshView"));
        waitFor("page loaded again", () -> shadowOf(webView()).getLastLoadDataWithBaseURL() != before);

        js(() -> page.CBdownloadItem("{\"id\":\"m1\",\"name\":\"Manual\",\"download_name\":\"manual.pdf\","
                + "\"download\":\"https://www.platform.example/files/manual.pdf\"}"));
        // A download first asks for storage permission with request code 1, and the download is
        // only enqueued after the grant below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Opens a new web-app detail. Its PDF link is loaded directly as a URL, not fetched and
        // wrapped in HTML.
        js(() -> page.CBnextviewtype("{\"nextviewtype\":\"detail\",\"webviewmode\":\"webapp\","
                + "\"link\":\"https://www.platform.example/files/manual.pdf\"}")); // a pdf link is loaded as it is
        // Waits for a fragment other than the web app, so the older page's web view cannot satisfy
        // the check.
        waitFor("pdf", () -> model().getCurrentFragment() != webApp && webView() != null
                && "https://www.platform.example/files/manual.pdf".equals(shadowOf(webView()).getLastLoadedUrl()));
        assertFalse(view(R.id.swipe_refresh_content).isEnabled());
        // goBack pops the PDF detail and returns to the web-app fragment.
        js(() -> page.CBaction("goBack"));
        assertEquals(webApp, model().getCurrentFragment());
    }

    @Test
    public void aDetailWhoseRequestFailsStopsItsProgressAndRefresh() {
        launchApp();
        // The broken item sits on the second-level list tagged "main".
        clickRow("More");
        waitForRows("main");
        clickRow("Broken detail");
        // The progress bar shows while the request is pending and must be hidden once the request
        // fails.
        assertEquals(View.VISIBLE, model().getProgressBar().getVisibility());
        waitFor("progress bar stopped", () -> model().getProgressBar().getVisibility() == View.GONE);
        SwipeRefreshLayout swipe = pull(R.id.swipe_refresh_content);
        // A failed reload must also end the refresh spinner.
        waitFor("refresh stopped", () -> !swipe.isRefreshing());
    }

    private Intent started(String action) {
        // Takes the next started activity from Robolectric's queue. Each check therefore consumes
        // the intent started by the preceding bridge call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Calls the bridge as the page does: on a background thread; then runs what it posted. */
    private void js(Runnable call) throws InterruptedException {
        // Joining the thread before idling ensures the bridge call has posted its work before the
        // main looper runs it.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JavaScriptInterface bridge() {
        // "Android" is the name the page's script uses to reach the bridge.
        return (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    private View view(int id) {
        // Returns null while the current fragment has no view yet, so the polling helpers do not
        // throw.
        View root = model().getCurrentFragment().getView();
        return root == null ? null : root.findViewById(id);
    }

    private WebView webView() {
        return (WebView) view(R.id.detailContent);
    }

    /** Waits until the current screen's web view got its HTML and returns it. */
    private String html() {
        // Waits until the current fragment is a detail and its web view has loaded data, then
        // returns that HTML.
        waitFor("detail page", () -> model().getCurrentFragment() instanceof FragmentDetail && webView() != null
                && shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }
}
