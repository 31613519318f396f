/*
 * Covers the QR scanner path from both ends. The first test opens the "Welcome" entry and presses
 * its scan button, then checks that ScanActivity is started. It runs that activity with the same
 * intent and feeds it a decoded QR result. Once the main activity is back, it waits for the
 * product detail that the stub backend serves. It also checks that a further resume opens no
 * second entry. The second test checks that a denied camera request finishes the scanner.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import stubs.StubServer;

/** The QR scanner: doScanner starts ScanActivity, its result opens the configuration_scanner interface. */
public class ScannerTest extends AppTestBase {

    @Test
    public void scannedCodeOpensTheScannerInterface() throws Exception {
        launchApp();
        clickRow("Welcome");
        waitFor("entry view", () -> model().getCurrentFragment() instanceof FragmentEntryView && model().getCurrentFragment().getView() != null);
        Button scan = model().getCurrentFragment().getView().findViewById(R.id.button3);
        assertEquals("Scan code", scan.getText().toString());
        scan.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());

        // The main activity is stopped while the scanner is in front and restarted after it
        // finishes, so the result is picked up when the main activity comes back.
        controller.pause().stop();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        // The code is given as already decoded, with no raw bytes and no result points.
        scanner.handleResult(new Result("4006381333931", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        controller.restart().resume();

        waitFor("product detail", () -> {
            // The view stays null until the detail fragment exists and has been created, which
            // keeps the poll from failing early.
            View view = model().getCurrentFragment() instanceof FragmentDetail ? model().getCurrentFragment().getView() : null;
            LoadDataWithBaseURL data = view == null ? null : shadowOf((WebView) view.findViewById(R.id.detailContent)).getLastLoadDataWithBaseURL();
            return data != null && data.data.contains("Product 4006381333931");
        });
        // The stub records the decoded query per interface name, so the scanned value shows up as
        // the plain id parameter.
        assertTrue(StubServer.lastRequest("products").contains("id=4006381333931"));

        // the scan opens its entry once: a later resume (back from the browser) opens nothing more
        Object detail = model().getCurrentFragment();
        // The back stack size is taken now, so a new fragment transaction on the next resume would
        // change it.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        controller.pause().stop().restart().resume();
        // Idling the main looper runs any work the resume posted before the fragment and back
        // stack are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(detail, model().getCurrentFragment());
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aDeniedCameraReturnsToTheScreenThatAsked() {
        // Built without an intent and answered directly, so no camera permission is actually
        // requested.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }
}
