package com.drarorio.android.blu;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The collection grid of tab 2: styles and sizes, css, icons, item click, and a media item's downloads. */
public class GridScreenTest extends AppTestBase {
    private RecyclerView grid;

    /** Opens tab 2 (or, with the old adapter, waits for the reload) until the grid shows its items. */
    private void openGrid(RecyclerView.Adapter<?> old) throws Exception {
        if (old == null) {
            activity.onTabbarMenu2Click(null);
        }
        waitFor("grid items", () -> {
            View view = model().getCurrentFragment().getView();
            grid = view == null ? null : (RecyclerView) view.findViewById(R.id.grid);
            return grid != null && grid.getAdapter() != null && grid.getAdapter() != old;
        });
    }

    /** The holder at the position after scrolling there and the layout passes (items size themselves in onPreDraw). */
    private StaggeredGridHolder holder(int position) {
        grid.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return (StaggeredGridHolder) grid.findViewHolderForAdapterPosition(position);
    }

    private void assertSize(int position, boolean fullSpan, int height) {
        View item = holder(position).itemView;
        assertEquals("span of " + position, fullSpan, ((StaggeredGridLayoutManager.LayoutParams) item.getLayoutParams()).isFullSpan());
        assertEquals("height of " + position, height, item.getHeight());
    }

    @Test
    public void showsItemsByStyleAndSizeWithCssAndOpensNextView() throws Exception {
        launchApp();
        openGrid(null);
        // standard, square, news full, news fullsquare, news square, icon, icon square, product, standard full, fullsquare, news, media
        int[] types = {0, 1, 6, 7, 5, 8, 9, 8, 2, 3, 4, 10};
        for (int i = 0; i < types.length; i++) {
            assertEquals("view type of " + i, types[i], grid.getAdapter().getItemViewType(i));
        }
        assertSize(1, false, grid.getWidth() / 2);
        assertSize(2, true, grid.getHeight() / 2);
        assertSize(3, true, grid.getWidth());
        assertSize(11, true, grid.getHeight() / 3);

        StaggeredGridHolder news = holder(2);
        assertEquals(0xFFFFFFFF, news.title.getCurrentTextColor());
        assertEquals("Opens the news list", news.subtitle.getText().toString());
        assertEquals(0xFFEEEEEE, news.subtitle.getCurrentTextColor());
        assertEquals(0xFF0A7CFF, ((ColorDrawable) news.backgroundColor.getBackground()).getColor());
        StaggeredGridHolder icon = holder(5);
        assertEquals(View.GONE, icon.image.getVisibility());
        assertEquals(activity.getString(R.string.ti_star), icon.icon.getText().toString());
        assertEquals(0xFFFF6600, icon.icon.getCurrentTextColor()); // given as #F60
        assertEquals(0xFFFFEECC, ((ColorDrawable) icon.backgroundColor.getBackground()).getColor()); // given as #FEC
        // the icon item's holder, reused for an item without an icon, shows the picture again
        StaggeredGridAdapter adapter = (StaggeredGridAdapter) grid.getAdapter();
        adapter.addItem(new JSONObject("{\"name\": \"Plain\", \"collectionview_style\": \"icon\"}"));
        adapter.bindViewHolder(icon, adapter.getItemCount() - 1);
        assertEquals(View.VISIBLE, icon.image.getVisibility());
        assertEquals(View.GONE, icon.icon.getVisibility());

        holder(0).itemView.performClick();
        waitFor("detail of the item", () -> model().getCurrentFragment() instanceof FragmentDetail);
        assertEquals("t2", model().getCurrentFragment().getTag());
    }

    @Test
    public void mediaItemDownloadsOpensCancelsAndDeletes() throws Exception {
        launchApp();
        openGrid(null);
        controller.pause().stop().destroy(); // opened again in the same process: the grid must use the new model
        launchApp();
        openGrid(null);
        StaggeredGridHolder media = holder(11);
        media.itemView.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Bitte erst herunterladen", message.getText().toString());

        media.rightIcon.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        DownloadManager downloads = model().getDownloadManager();
        assertEquals("https://www.platform.example/files/manual.pdf", shadowOf(shadowOf(downloads).getRequest(media.downloadId)).getUri().toString());
        assertEquals(View.VISIBLE, media.progressBarDownload.getVisibility());

        media.rightIcon.performClick(); // cancel
        assertNull(shadowOf(downloads).getRequest(media.downloadId));
        assertEquals(activity.getString(R.string.ti_download), media.rightIcon.getText().toString());

        media.rightIcon.performClick(); // permission is granted now: downloads at once
        finishDownload("m1");
        File file = new File(Environment.getExternalStorageDirectory(), "App_Download/manual.pdf");
        assertEquals(View.GONE, media.progressBarDownload.getVisibility());
        media.itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " content://com.drarorio.android.blu.fileProvider/downloads/manual.pdf application/pdf",
                view.getAction() + " " + view.getData() + " " + view.getType());

        RecyclerView.Adapter<?> before = grid.getAdapter();
        media.itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "OK"
        assertFalse(file.exists());
        openGrid(before);
        assertEquals(activity.getString(R.string.ti_download), holder(11).rightIcon.getText().toString());
    }

    @Test
    public void pullToRefreshShowsTheItemsOfTheNewAnswer() throws Exception {
        launchApp();
        openGrid(null);
        RecyclerView.Adapter<?> before = grid.getAdapter();
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        // what a pull does once the spinner has settled (view animations do not run here)
        pull(R.id.swipe_refresh_grid);
        openGrid(before);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("items laid out: " + grid.getChildCount(), grid.getChildCount() > 0);
        assertEquals(before.getItemCount(), grid.getAdapter().getItemCount());
        assertEquals("no download receiver for a grid that downloads nothing", receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void aCancelledSearchReturnsToTheGridAndTheLayoutComesToRest() throws Exception {
        launchApp();
        openGrid(null);
        RecyclerView.Adapter<?> before = grid.getAdapter();
        activity.onSearchbarClick(null);
        model().getEditTextSearch().setText("Man");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onCancelClick(null);
        openGrid(before);
        assertTrue(grid.getChildCount() > 0);
        // a quick swipe through the grid: items come and go before the next frame
        for (int step = 0; step < 10; step++) {
            grid.scrollBy(0, 200);
        }
        // a layout that asks for the next one on every frame never lets the main looper come to rest
        ShadowLooper looper = shadowOf(getMainLooper());
        for (int task = 0; task < 1000 && !looper.getNextScheduledTaskTime().isZero(); task++) {
            looper.runOneTask();
        }
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }
}
