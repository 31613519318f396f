/*
 * Exercises item downloads from a media list through Robolectric: the storage permission request,
 * progress, completion, opening, unzipping, cancelling and deleting. It also covers the downloads
 * and favourites lists and their persistence across activity restarts. Rows are re-bound from the
 * adapter each time, and their right-hand icon shows the download state. finishDownload plays the
 * download service's part by copying the file and broadcasting completion.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Downloads in a list and the downloads list; favourites marked through the JS bridge. */
public class DownloadsTest extends AppTestBase {
    /**
     * Downloads need write access to external storage, and that permission is requested with code
     * 1.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A freshly bound row of the current list. */
    private View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches only rows whose first text line is the name, so one name cannot match a row
            // that merely mentions it.
            if (texts(row).startsWith(name + "\n")) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /** The row's right icon: ↓ download, ✕ downloading (cancel), › there (open). */
    private static String state(View row) {
        return ((TextView) row.findViewById(R.id.list_right_icon)).getText().toString();
    }

    private void openMenu(String entry) {
        // Waits for rows of "mo" both before and after the click, because the chosen entry loads
        // its list under the same fragment tag.
        model().getToolbarOptionMenuButton().performClick();
        waitForRows("mo");
        clickRow(entry);
        waitForRows("mo");
    }

    private static File downloaded(String name) {
        // Downloads are written to App_Download under external storage.
        return new File(Environment.getExternalStorageDirectory(), "App_Download/" + name);
    }

    @Test
    public void downloadsAfterPermissionCompletesOpensUnzipsCancelsAndDeletes() throws Exception {
        launchApp();
        openMenu("My downloads");
        // An empty list shows a single German placeholder row.
        assertTrue(texts(list()).startsWith("Keine Downloads vorhanden\n"));
        activity.onTabbarMenu1Click(null);
        waitForRows("main_root");
        clickRow("Media");
        waitForRows("main");

        View manual = row("Manual");
        manual.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Until the permission is granted, the row stays in its download state.
        assertEquals("↓", state(manual));
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        // After the grant the pending download is enqueued, and the row shows cancel and a
        // progress bar.
        assertEquals("✕", state(manual));
        assertEquals(View.VISIBLE, manual.findViewById(R.id.list_progress_bar_download).getVisibility());
        finishDownload("m1");
        assertEquals("›", state(manual));
        manual.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through the app's FileProvider "downloads" root, with the MIME type
        // derived from the .pdf extension.
        assertEquals("content://com.drarorio.android.blu.fileProvider/downloads/manual.pdf", open.getDataString());
        assertEquals("application/pdf", open.getType());

        // cancel a running download, then download again: the zip is unpacked under App_Download
        View docs = row("Documents");
        docs.performClick();
        assertEquals("✕", state(docs));
        // The download id is read before cancelling, so the request's removal can be checked
        // afterwards.
        long cancelled = model().getHashMapOfDownloadingIDs().get("m2");
        docs.performClick();
        assertEquals("↓", state(docs));
        assertNull(shadowOf(model().getDownloadManager()).getRequest(cancelled));
        docs.performClick();
        finishDownload("m2");
        assertEquals("›", state(docs));
        // A finished zip is unpacked into a folder named after the archive.
        assertTrue(downloaded("docs/readme.txt").isFile());

        // the reloaded list has new row objects: delete must still remove the right entry of the downloads list
        activity.onBackPressed();
        waitForRows("main_root");
        clickRow("Media");
        waitForRows("main");
        // A long click asks to delete. The dialog's second entry, OK, confirms.
        row("Documents").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("\"Documents\" löschen?\nAbbrechen\nOK\n"));
        dialog.getListView().performItemClick(null, 1, 1);
        // Deleting reloads the list, which here has two rows.
        waitFor("reloaded list", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
        // Both the archive and its unpacked folder are removed.
        assertFalse(downloaded("docs.zip").exists() || downloaded("docs").exists());
        assertEquals("↓", state(row("Documents")));
        assertEquals("›", state(row("Manual")));
        activity.onBackPressed();
        waitForRows("main_root");
        openMenu("My downloads");
        // Only the remaining download is still listed.
        assertEquals("Manual\nPDF document\n›\n", texts(list()));
    }

    @Test
    public void downloadsListIsKeptAcrossStops() throws Exception {
        launchApp();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        clickRow("Media");
        waitForRows("main");
        row("Manual").performClick();
        finishDownload("m1");

        // Fully destroys the activity, so the relaunch must read the downloads list from storage.
        controller.pause().stop().destroy();
        launchApp();
        openMenu("My downloads");
        assertEquals("Manual\nPDF document\n›\n", texts(list()));
    }

    @Test
    public void favouritesMarkedThroughTheBridgeAreListedOpenedKeptAndUnmarked() throws Exception {
        String aboutUs = "{\"id\":\"h2\",\"name\":\"About us\",\"subtitle\":\"Detail with template\",\"nextviewtype\":\"detail\","
                + "\"template\":\"tpl1\",\"content\":\"<p>We are a sample company.</p>\"}";
        launchApp();
        openMenu("Favourites");
        assertTrue(texts(list()).startsWith("Keine Favoriten vorhanden\n"));
        // CBfavourite toggles the item: this first call adds it, and the same call below removes
        // it again.
        new JavaScriptInterface(activity).CBfavourite(aboutUs);

        controller.pause().stop().destroy();
        launchApp();
        openMenu("Favourites");
        assertEquals("About us\nDetail with template\n›\n", texts(list()));
        clickRow("About us");
        // Waits for the detail's web view to receive the favourite's stored content.
        waitFor("favourite detail", () -> model().getCurrentFragment().getView() != null
                && shadowOf((WebView) model().getCurrentFragment().getView().findViewById(R.id.detailContent)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) model().getCurrentFragment().getView().findViewById(R.id.detailContent))
                .getLastLoadDataWithBaseURL().data.contains("We are a sample company."));

        new JavaScriptInterface(activity).CBfavourite(aboutUs);
        activity.onTabbarMenu1Click(null);
        waitForRows("main_root");
        openMenu("Favourites");
        assertTrue(texts(list()).startsWith("Keine Favoriten vorhanden\n"));
    }
}
