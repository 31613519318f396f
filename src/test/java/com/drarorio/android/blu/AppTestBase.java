package com.drarorio.android.blu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Starts the backend stand-in and the app as it starts on a device, and waits for what the app loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider caches its roots statically, across tests; each test has its own folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and waits until the first tab's list shows rows. */
    protected MainActivity launchApp() {
        launch(new Intent(Intent.ACTION_MAIN));
        waitForRows("main_root");
        return activity;
    }

    protected GlobalViewModel model() {
        return ViewModelProviders.of(activity).get(GlobalViewModel.class);
    }

    /** Runs the main looper, with short sleeps for the HTTP client's threads, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stands in for the download service: fetches the file of the item's request to its destination, marks it done, broadcasts. */
    protected void finishDownload(String id) throws IOException {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(model().getDownloadManager()).getRequest(model().getHashMapOfDownloadingIDs().get(id)));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the current screen's refresh layout down, as a finger does: the spinner shows and the layout's listener runs. */
    protected SwipeRefreshLayout pull(int layoutId) {
        SwipeRefreshLayout swipe = model().getCurrentFragment().getView().findViewById(layoutId);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    /** Waits until the current fragment has the tag and its list view shows rows; returns that list. */
    protected ListView waitForRows(final String tag) {
        waitFor("rows of " + tag, () -> tag.equals(model().getCurrentFragment().getTag())
                && model().getCurrentFragment().getView() != null
                && list() != null && list().getAdapter() != null && list().getAdapter().getCount() > 0);
        return list();
    }

    protected ListView list() {
        View view = model().getCurrentFragment().getView();
        return view == null ? null : (ListView) view.findViewById(R.id.list);
    }

    /** Clicks the visible list row whose texts contain the text, as a finger would. */
    protected void clickRow(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text + " in " + texts(list));
    }

    /** The texts of the visible text views under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group instanceof ListView) {
                ListView list = (ListView) group;
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    collect(list.getAdapter().getView(i, null, list), out);
                }
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
