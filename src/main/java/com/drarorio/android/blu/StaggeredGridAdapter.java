/*
 * Binds a JSON array of items to a RecyclerView laid out by a StaggeredGridLayoutManager, and
 * manages file downloads started from its media items. getItemViewType maps each item's
 * collectionview_style and collectionview_size to one of eleven view types. onCreateViewHolder
 * inflates a layout for that type and sizes it in a one-shot pre-draw listener, and
 * onBindViewHolder fills in text, image, icon, CSS and the download controls. A tap on a download
 * button goes through DownloadFileOnClickListener to download(), which records the holder and
 * registers a completion receiver. That receiver later finds the finished downloads for the
 * recorded holders and switches them to open and delete actions, with the listener classes each
 * carrying the holder they act on.
 */
package com.drarorio.android.blu;

import android.Manifest;
import android.app.DownloadManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * RecyclerView adapter that shows JSON items in a staggered grid.
 */
public class StaggeredGridAdapter extends RecyclerView.Adapter<StaggeredGridHolder> {
    /**************************************************************************************************
     *
     * Variable declaration
     *
     **************************************************************************************************/
    private static final int TYPE_STANDARD = 0;
    /**
     * Together with TYPE_STANDARD (0), these eleven constants are every value getItemViewType can
     * return; onCreateViewHolder picks the layout by them, and types 0 to 3 keep the standard
     * layout it inflates first.
     */
    private static final int TYPE_STANDARD_SQUARE = 1;
    private static final int TYPE_STANDARD_FULL = 2;
    private static final int TYPE_STANDARD_FULLSQUARE = 3;
    private static final int TYPE_NEWS = 4;
    private static final int TYPE_NEWS_SQUARE = 5;
    private static final int TYPE_NEWS_FULL = 6;
    private static final int TYPE_NEWS_FULLSQUARE = 7;
    private static final int TYPE_ICON = 8;
    private static final int TYPE_ICON_SQUARE = 9;
    private static final int TYPE_MEDIA_CINEMA = 10;
    /**
     * It is static so the static OpenFileOnClickListener can reach it, and each constructor call
     * replaces it with a fresh instance for every adapter.
     */
    private static GlobalMethods globalMethods = new GlobalMethods();
    private GlobalViewModel globalViewModel; //instance of GlobalViewModel class which helps to save data during change configurations
    /**
     * Positions follow this array: index n here is the item bound at adapter position n.
     */
    private JSONArray jsonGridItemArray = new JSONArray(); //JSON array which contains all elements to show in the grid
    private Context context;
    /**
     * Holders passed to download(), in call order; the receiver compares each one's downloadId
     * against finished downloads, and an empty list is what tells download() to register the
     * receiver.
     */
    private List<StaggeredGridHolder> downloadCollectionViewHolders = new ArrayList<StaggeredGridHolder>();
    /**
     * Each use assigns a new instance before attaching it, so the field only holds the most
     * recently created open listener.
     */
    private OpenFileOnClickListener openFileOnClickListener;
    /**
     * Created in the constructor, registered by download() and run for each download-complete
     * broadcast.
     */
    private BroadcastReceiver broadcastReceiver;

    /**************************************************************************************************
     *
     * Constructors
     *
     **************************************************************************************************/
    StaggeredGridAdapter(Context context) {
        // Initialize GlobalViewModel.
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
        this.context = context;
        // The receiver does not read the download id from the broadcast; it queries the downloads
        // and matches every row against every tracked holder, so one broadcast can finish several
        // holders.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A Query with no filter, so the cursor covers every download the manager knows
                // of, not only the one that just completed.
                DownloadManager.Query query = new DownloadManager.Query();
                Cursor c = globalViewModel.getDownloadManager().query(query);
                if (c.moveToFirst()) {
                    do {
                        for (StaggeredGridHolder downloadCollectionViewHolder : downloadCollectionViewHolders) {
                            // Both the id and a successful status must match, so a failed or
                            // still-running row for the same id is skipped.
                            if ((downloadCollectionViewHolder.downloadId == c.getLong(c
                                    .getColumnIndex(DownloadManager.COLUMN_ID)))
                                    && (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)) {
                                // Only items that isFileDownloading still reports are handled; the
                                // item is added to the download list and its id removed from the
                                // downloading ids before any view is changed.
                                if (globalMethods.isFileDownloading(downloadCollectionViewHolder.jsonObject.optString("id"))) {
                                    globalMethods.addObjectToDownloadList(downloadCollectionViewHolder.jsonObject);
                                    globalMethods.removeDownloadingIDsFromHashMap(downloadCollectionViewHolder.jsonObject.optString("id"));
                                    // Reloads the current fragment if the download view reload flag is set.
                                    if (globalViewModel.getDownloadViewReloaded()) {
                                        // Detaching and re-attaching the current fragment rebuilds
                                        // its views, so they show the new download state through
                                        // onBindViewHolder instead of through the holder updates
                                        // below.
                                        MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction()
                                                .detach(globalViewModel.getCurrentFragment())
                                                .attach(globalViewModel.getCurrentFragment())
                                                .commit();
                                        // Skips the view updates for this holder and moves on to
                                        // the next tracked holder, since the rebuilt fragment no
                                        // longer uses these views.
                                        continue;
                                    }
                                    // From here the holder gets the same finished state
                                    // onBindViewHolder gives an item whose file is already
                                    // present: arrow icon, open on tap, no progress bar, delete on
                                    // long press.
                                    downloadCollectionViewHolder.rightIcon.setText(R.string.ti_angle_right);
                                    openFileOnClickListener = new OpenFileOnClickListener(downloadCollectionViewHolder);
                                    downloadCollectionViewHolder.rightIcon
                                            .setOnClickListener(openFileOnClickListener);
                                    downloadCollectionViewHolder.myItemView
                                            .setOnClickListener(openFileOnClickListener);
                                    downloadCollectionViewHolder.progressBarDownload
                                            .setVisibility(View.GONE);
                                    // Unzipping runs only for items whose download_action is unzip
                                    // and whose download_name resolves inside the download folder.
                                    if (downloadCollectionViewHolder.jsonObject.has("download_action")) {
                                        if (downloadCollectionViewHolder.jsonObject.optString("download_action").equals("unzip")
                                                && isInDownloadFolder(downloadCollectionViewHolder.jsonObject.optString("download_name"))) {
                                            // On a no_space result, deleteFile is called for the
                                            // item and a dialog is shown that can only be closed
                                            // with its button, because setCancelable(false) blocks
                                            // back and outside taps.
                                            if (globalMethods.unzip(downloadCollectionViewHolder.jsonObject
                                                    .optString("download_name")).equals("no_space")) {
                                                globalMethods.deleteFile(downloadCollectionViewHolder.jsonObject);
                                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                                                alert.setMessage("Nicht genügend Speicherplatz vorhanden.");
                                                alert.setCancelable(false)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            // An empty handler is enough, because the dialog
                                                            // closes itself when its button is pressed.
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });
                                                AlertDialog alertDialog = alert.create();
                                                alertDialog.show();
                                            }
                                        }
                                    }
                                    // The long-press delete is attached after the unzip step,
                                    // whatever its result.
                                    downloadCollectionViewHolder.myItemView.setOnLongClickListener
                                            (new DeleteFileOnClickListener(downloadCollectionViewHolder));
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
                // Closing the cursor here releases it once every row has been checked, and also
                // when the cursor had no rows.
                c.close();
            }
        };
    }

    /**
     * Appends without checking for duplicates and refreshes the whole grid, so each call rebinds
     * every visible item; the new item gets position length()-1.
     */
    void addItem(JSONObject item) {
        jsonGridItemArray.put(item);
        notifyDataSetChanged();
    }

    /**
     * Resolves both the download folder and the folder plus downloadName to canonical paths, which
     * removes dot segments and follows links, then accepts only a path strictly below the folder.
     * For example, a.pdf gives App_Download/a.pdf and passes, while ../x resolves beside the
     * folder and fails. A name that resolves to the folder itself also fails, and any IOException
     * while resolving gives false.
     */
    static boolean isInDownloadFolder(String downloadName) {
        try {
            String base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "App_Download").getCanonicalPath();
            String path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "App_Download" + "/" + downloadName).getCanonicalPath();
            // Appending the separator keeps a sibling such as App_Download2 from passing the
            // prefix test.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @NonNull
    @Override
    public StaggeredGridHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, final int viewType) {
        // The standard layout is inflated first and kept for types 0 to 3 and for any value the
        // switch does not list.
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_standard, viewGroup, false);
        switch (viewType) {
            case TYPE_NEWS:
            case TYPE_NEWS_FULL:
            case TYPE_NEWS_FULLSQUARE:
            case TYPE_NEWS_SQUARE:
                layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_news, viewGroup, false);
                break;
            case TYPE_ICON:
            case TYPE_ICON_SQUARE:
                layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_icon, viewGroup, false);
                break;
            case TYPE_MEDIA_CINEMA:
                layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_media, viewGroup, false);
                break;
        }
        final StaggeredGridHolder staggeredGridHolder = new StaggeredGridHolder(layoutView);
        final View finalLayoutView = layoutView;
        // Sizes are set in a pre-draw listener because the layout manager's width and height and
        // the item's own height are only known once layout has run; the listener removes itself
        // after one pass.
        layoutView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The parent must be the RecyclerView with a StaggeredGridLayoutManager;
                        // requireNonNull throws if no layout manager is set.
                        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) ((RecyclerView) viewGroup).getLayoutManager();
                        // Clearing the cached span assignments lets items move between spans, now
                        // that the span count and full-span flags may change.
                        Objects.requireNonNull(layoutManager).invalidateSpanAssignments();
                        // Span count is only touched for vertical grids; a display 1440 px wide
                        // gives 3 columns, while one exactly 1080 px wide keeps 2.
                        if (layoutManager.canScrollVertically()) {
                            // 2 columns by default.
                            layoutManager.setSpanCount(2);
                            // 3 columns if the display is wider than 1080 px.
                            if (globalViewModel.getDisplayWidth() > 1080) {
                                layoutManager.setSpanCount(3);
                            }
                        }
                        // Sizing is skipped when the item's parameters are not the staggered
                        // grid's own type.
                        ViewGroup.LayoutParams lp = finalLayoutView.getLayoutParams();
                        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
                            // Every type starts out not full span; only the full, fullsquare and
                            // media cases below turn it on, and only in vertical scrolling.
                            sglp.setFullSpan(false);
                            // In a horizontal grid each item is made as wide as the list is high,
                            // and its image and background get that same height, so the tiles are
                            // square.
                            if (layoutManager.canScrollHorizontally()) {
                                sglp.width = layoutManager.getHeight();
                                staggeredGridHolder.image.getLayoutParams().height = sglp.width;
                                staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.width;
                            }
                            switch (viewType) {
                                case TYPE_STANDARD_SQUARE:
                                case TYPE_NEWS_SQUARE:
                                    if (layoutManager.canScrollVertically()) {
                                        // A square tile is one column wide and equally high: a
                                        // 1080 px wide list with 2 spans gives 540 px.
                                        sglp.height = layoutManager.getWidth() / layoutManager.getSpanCount();
                                        staggeredGridHolder.image.getLayoutParams().height = sglp.height;
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.height;
                                    }
                                    break;
                                case TYPE_STANDARD_FULL:
                                case TYPE_NEWS_FULL:
                                    if (layoutManager.canScrollVertically()) {
                                        sglp.setFullSpan(true);
                                        // Full-span items cover all columns and are half the list
                                        // height, for example 960 px in a 1920 px high list.
                                        sglp.height = layoutManager.getHeight() / 2;
                                        staggeredGridHolder.image.getLayoutParams().height = sglp.height;
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.height;
                                    }
                                    break;
                                case TYPE_STANDARD_FULLSQUARE:
                                case TYPE_NEWS_FULLSQUARE:
                                    if (layoutManager.canScrollVertically()) {
                                        sglp.setFullSpan(true);
                                        // Height equals the list width, so the full-width tile is
                                        // square, for example 1080 by 1080.
                                        sglp.height = layoutManager.getWidth();
                                        staggeredGridHolder.image.getLayoutParams().height = sglp.height;
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.height;
                                    }
                                    break;
                                case TYPE_ICON:
                                    // Margins are in pixels, 20 on each side.
                                    sglp.setMargins(20, 20, 20, 20);
                                    if (layoutManager.canScrollVertically()) {
                                        // The image gets half of the item view's current height
                                        // and the background all of it; adjustViewBounds then lets
                                        // the image keep its aspect ratio within that height.
                                        staggeredGridHolder.image.getLayoutParams().height = ((finalLayoutView.getHeight()) / 2);
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = finalLayoutView.getHeight();
                                    }
                                    staggeredGridHolder.image.setAdjustViewBounds(true);
                                    break;
                                case TYPE_ICON_SQUARE:
                                    sglp.setMargins(20, 20, 20, 20);
                                    if (layoutManager.canScrollVertically()) {
                                        // The cell height is one column width, as for the other
                                        // square types.
                                        sglp.height = layoutManager.getWidth() / layoutManager.getSpanCount();
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.height;
                                    }
                                    // Image and icon are each two fifths of the cell height and
                                    // equally wide, so a 540 px cell gives 216 by 216. In a
                                    // horizontal grid sglp.height is not set here, so these use
                                    // whatever height the parameters already held.
                                    staggeredGridHolder.image.getLayoutParams().height = ((sglp.height) * 2) / 5;
                                    staggeredGridHolder.image.getLayoutParams().width = ((sglp.height) * 2) / 5;
                                    staggeredGridHolder.icon.getLayoutParams().height = ((sglp.height) * 2) / 5;
                                    staggeredGridHolder.icon.getLayoutParams().width = ((sglp.height) * 2) / 5;
                                    staggeredGridHolder.icon.setPadding(0, 0, 0, 0);
                                    break;
                                case TYPE_MEDIA_CINEMA:
                                    if (layoutManager.canScrollVertically()) {
                                        sglp.setFullSpan(true);
                                        // Media items span all columns at a third of the list
                                        // height, for example 640 px of 1920.
                                        sglp.height = layoutManager.getHeight() / 3;
                                        staggeredGridHolder.image.getLayoutParams().height = sglp.height;
                                        staggeredGridHolder.backgroundColor.getLayoutParams().height = sglp.height;
                                    }
                                    break;
                            }
                            // Writing the parameters back requests a new layout with the computed
                            // sizes.
                            finalLayoutView.setLayoutParams(sglp);
                        }
                        // Removed from the window's observer, which runs it: the item view may be
                        // detached by now and would hand out a new observer of its own.
                        viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Returning true lets the current draw go ahead.
                        return true;
                    }
                });
        return staggeredGridHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull StaggeredGridHolder staggeredGridHolder, int index) {
        // The adapter position is stored on the holder together with the item object below.
        staggeredGridHolder.position = index;
        //Get JSON array element for specific index
        try {
            // If the index holds no JSON object, the exception is printed and the holder keeps its
            // previous jsonObject.
            staggeredGridHolder.jsonObject = jsonGridItemArray.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getCSSString is called in a chain. Element 0 of its result is used as the style for the
        // named key, and element 1 as the css text passed to the next lookup. So subtitle, title,
        // icon and colorize are taken in that order, each from what the previous lookup left.
        String css = staggeredGridHolder.jsonObject.optString("css");
        String[] subtitleCss = globalMethods.getCSSString("subtitle", css);
        String subtitleStyle = subtitleCss[0];
        css = subtitleCss[1];
        String[] titleCss = globalMethods.getCSSString("title", css);
        String titleStyle = titleCss[0];
        css = titleCss[1];
        String[] iconCss = globalMethods.getCSSString("icon", css);
        String iconStyle = iconCss[0];
        css = iconCss[1];
        String colorizeStyle = globalMethods.getCSSString("colorize", css)[0];
        // The thumbnail is requested for every item, including icon items whose image view is
        // hidden right after.
        globalViewModel.getImageLoader().displayImage(staggeredGridHolder.jsonObject.optString("thumb"),
                staggeredGridHolder.image, globalViewModel.getDisplayImageOptions());
        // A non-empty icon hides the image and shows a font glyph instead. The icon name's prefix
        // picks the font asset, and the name with hyphens turned into underscores is looked up as
        // a string resource. For example, fa-home looks up fa_home, while a name without one of
        // the three known prefixes uses the last font and gets ti_ in front, so angle-right looks
        // up ti_angle_right.
        if (!staggeredGridHolder.jsonObject.optString("icon").equals("")) {
            Typeface tf;
            String add = "";
            staggeredGridHolder.image.setVisibility(View.GONE);
            staggeredGridHolder.icon.setVisibility(View.VISIBLE);
            if (staggeredGridHolder.jsonObject.optString("icon").startsWith("fa-")) {
                tf = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
            } else if (staggeredGridHolder.jsonObject.optString("icon").startsWith("et-")) {
                tf = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
            } else if (staggeredGridHolder.jsonObject.optString("icon").startsWith("gi-")) {
                tf = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
            } else {
                tf = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                add = "ti_";
            }
            staggeredGridHolder.icon.setTypeface(tf);
            int resId = MainActivity.getMainActivityInstance().getResources().getIdentifier(add +
                    staggeredGridHolder.jsonObject.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
            staggeredGridHolder.icon.setText(resId);
            // The icon's own style from the css text is applied only when one was found.
            if (!iconStyle.equals("")) {
                globalMethods.setCSS(iconStyle, staggeredGridHolder.icon, context);
            }
        } else {
            // A reused holder of an icon item shows the picture again.
            staggeredGridHolder.image.setVisibility(View.VISIBLE);
            staggeredGridHolder.icon.setVisibility(View.GONE);
        }
        staggeredGridHolder.title.setText(staggeredGridHolder.jsonObject.optString("name"));
        // The global heading style is applied first and the item's title style after it, so where
        // both set the same property the item's value is applied last.
        if (globalViewModel.getCssH1StyleString() != null) {
            globalMethods.setCSS(globalViewModel.getCssH1StyleString(), staggeredGridHolder.title, context);
        }
        if (!titleStyle.equals("")) {
            globalMethods.setCSS(titleStyle, staggeredGridHolder.title, context);
        }
        // Subtitle text is set only for news and media items that have a subtitle key; for those,
        // the body style, then the title style, then the subtitle style are applied in that order.
        if (staggeredGridHolder.jsonObject.has("subtitle")) {
            if ((staggeredGridHolder.jsonObject.optString("collectionview_style").equals("news")) || (staggeredGridHolder.jsonObject.optString("collectionview_style").equals("media"))) {
                staggeredGridHolder.subtitle.setText(staggeredGridHolder.jsonObject.optString("subtitle"));
                if (globalViewModel.getCssBodyStyleString() != null) {
                    globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), staggeredGridHolder.subtitle, context);
                }
                if (!titleStyle.equals("")) {
                    globalMethods.setCSS(titleStyle, staggeredGridHolder.subtitle, context);
                }
                if (!subtitleStyle.equals("")) {
                    globalMethods.setCSS(subtitleStyle, staggeredGridHolder.subtitle, context);
                }
            }
        }
        // The colorize style goes on the text background for media items and on the whole
        // background for all others.
        if (!colorizeStyle.equals("")) {
            if (staggeredGridHolder.jsonObject.optString("collectionview_style").equals("media")) {
                globalMethods.setCSS(colorizeStyle, staggeredGridHolder.textBackgroundColor, context);
            } else {
                globalMethods.setCSS(colorizeStyle, staggeredGridHolder.backgroundColor, context);
            }
        }
        // Download feature
        if (staggeredGridHolder.jsonObject.optString("nextviewtype").equals("")) {
            // A media item shows one of three states. If the file is present, a tap opens it and a
            // long press deletes it. If it is downloading, a cancel button and progress bar
            // appear. Otherwise a download button appears, and a tap on the item only shows a hint
            // dialog.
            if (staggeredGridHolder.jsonObject.optString("collectionview_style").equals("media")) {
                try {
                    if (globalMethods.isFileAlreadyThere(staggeredGridHolder.jsonObject.optString("id"))) {
                        staggeredGridHolder.rightIcon.setText(R.string.ti_angle_right);
                        staggeredGridHolder.progressBarDownload.setVisibility(View.GONE);
                        openFileOnClickListener = new OpenFileOnClickListener(staggeredGridHolder);
                        staggeredGridHolder.rightIcon.setOnClickListener(openFileOnClickListener);
                        staggeredGridHolder.myItemView.setOnClickListener(openFileOnClickListener);
                        staggeredGridHolder.myItemView.setOnLongClickListener(new DeleteFileOnClickListener(staggeredGridHolder));
                    } else if (globalMethods.isFileDownloading(staggeredGridHolder.jsonObject.optString("id"))) {
                        staggeredGridHolder.rightIcon.setText(R.string.ti_na);
                        staggeredGridHolder.rightIcon.setOnClickListener(new DownloadCancelOnClickListener(staggeredGridHolder));
                        staggeredGridHolder.progressBarDownload.setVisibility(View.VISIBLE);
                    } else {
                        staggeredGridHolder.rightIcon.setText(R.string.ti_download);
                        staggeredGridHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(staggeredGridHolder));
                        staggeredGridHolder.myItemView.setOnClickListener(new AlertDialogOnClickListener(staggeredGridHolder));
                        staggeredGridHolder.progressBarDownload.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Non-media items without a nextviewtype hide the right icon.
                staggeredGridHolder.rightIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return jsonGridItemArray.length();
    }

    // Returns Style of GridView item for specific index.
    @Override
    public int getItemViewType(int index) {
        // Any unknown style or size leaves TYPE_STANDARD, which uses the standard layout.
        // This includes a news item with an unrecognised size.
        int viewType = TYPE_STANDARD;
        try {
            // The JSON object is fetched again for each test; if it cannot be read at this index,
            // the error is printed and the default type is returned.
            switch (jsonGridItemArray.getJSONObject(index).optString("collectionview_style")) {
                case "":
                case "picture":
                case "standard":
                    // Standard styles with no size, or with a size other than square, full or
                    // fullsquare, stay TYPE_STANDARD.
                    switch (jsonGridItemArray.getJSONObject(index).optString("collectionview_size")) {
                        case "square":
                            viewType = TYPE_STANDARD_SQUARE;
                            break;
                        case "full":
                            viewType = TYPE_STANDARD_FULL;
                            break;
                        case "fullsquare":
                            viewType = TYPE_STANDARD_FULLSQUARE;
                            break;
                    }
                    break;
                case "news":
                    // A news item with no size key or an empty size is TYPE_NEWS. Style news with
                    // size full gives TYPE_NEWS_FULL, which the pre-draw listener makes full span
                    // at half the list height.
                    if (!jsonGridItemArray.getJSONObject(index).has("collectionview_size") ||
                            jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("")) {
                        viewType = TYPE_NEWS;
                    } else if (jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("square")) {
                        viewType = TYPE_NEWS_SQUARE;
                    } else if (jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("full")) {
                        viewType = TYPE_NEWS_FULL;
                    } else if (jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("fullsquare")) {
                        viewType = TYPE_NEWS_FULLSQUARE;
                    }
                    break;
                case "icon":
                case "product":
                    // Icon and product items share the icon types; a size other than empty or
                    // square leaves the default TYPE_STANDARD.
                    if (!jsonGridItemArray.getJSONObject(index).has("collectionview_size") ||
                            jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("")) {
                        viewType = TYPE_ICON;
                    } else if (jsonGridItemArray.getJSONObject(index).optString("collectionview_size").equals("square")) {
                        viewType = TYPE_ICON_SQUARE;
                    }
                    break;
                case "media":
                    // Media items ignore collectionview_size.
                    viewType = TYPE_MEDIA_CINEMA;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return viewType;
    }

    public void download(StaggeredGridHolder downloadCollectionViewHolder) {
        // The id returned by globalMethods.download is stored on the holder so the receiver can
        // match completed rows against it.
        downloadCollectionViewHolder.downloadId = globalMethods.download(downloadCollectionViewHolder.jsonObject);
        // The receiver is registered on the main activity, not on the adapter's context, from this
        // adapter's first download on, so that a new adapter with each answer adds none.
        if (downloadCollectionViewHolders.isEmpty()) {
            MainActivity.getMainActivityInstance().registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Added after the empty check, so the registration above happens only for the first
        // holder.
        downloadCollectionViewHolders.add(downloadCollectionViewHolder);
        Log.i("_downloadId", "download: " + downloadCollectionViewHolder.downloadId);
        // The holder switches to the same downloading state onBindViewHolder shows: cancel icon,
        // cancel on tap, progress bar visible.
        downloadCollectionViewHolder.rightIcon.setText(R.string.ti_na);
        downloadCollectionViewHolder.rightIcon
                .setOnClickListener(new DownloadCancelOnClickListener(downloadCollectionViewHolder));
        downloadCollectionViewHolder.progressBarDownload
                .setVisibility(View.VISIBLE);
    }

    /**************************************************************************************************
     *
     * Listener classes
     *
     **************************************************************************************************/
    private class DownloadFileOnClickListener implements View.OnClickListener {
        StaggeredGridHolder downloadCollectionViewHolder;

        DownloadFileOnClickListener(StaggeredGridHolder downloadCollectionViewHolder) {
            this.downloadCollectionViewHolder = downloadCollectionViewHolder;
        }

        @Override
        public void onClick(View view) {
            // Without an internet connection the tap does nothing.
            if (globalMethods.isConnectedToInternet()) {
                // The holder and this adapter are stored in the shared view model, and the reload
                // flag is cleared, before the permission check. They are therefore set whether the
                // download starts now or only after the permission request.
                globalViewModel.setDownloadViewReloaded(false);
                globalViewModel.setDownloadCollectionViewHolder(downloadCollectionViewHolder);
                globalViewModel.setCurrentStaggeredGridAdapter(StaggeredGridAdapter.this);
                if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    download(downloadCollectionViewHolder);
                } else {
                    Log.v("DOWNLOAD", "Permission is revoked");
                    // Request code 1 identifies this request in the activity's permission result;
                    // the download itself is not started here.
                    ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    /**
     * Attached to the item view of a media item that is neither downloaded nor downloading; it
     * shows a hint dialog with one button and has no other effect.
     */
    public class AlertDialogOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        AlertDialogOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Hinweis");
            alert.setMessage("Bitte erst herunterladen");
            alert.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Static, so it uses only the static globalMethods and isInDownloadFolder; it opens the
     * downloaded file of its holder's item.
     */
    public static class OpenFileOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        OpenFileOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            // The file path is built before the check, but nothing is opened unless download_name
            // resolves inside the download folder.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "App_Download" + "/" + fHolder.jsonObject.optString("download_name"));
            if (!isInDownloadFolder(fHolder.jsonObject.optString("download_name"))) {
                return;
            }
            Intent target = new Intent(Intent.ACTION_VIEW);
            // The authority string must match a FileProvider declared in the app manifest,
            // otherwise getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.blu.fileProvider", file);
            // pdf, epub and mp4 set the content URI with a MIME type for an external viewer, while
            // zip opens the unpacked content inside the app through showFragment instead of an
            // intent.
            switch (fHolder.jsonObject.optString("download_type")) {
                case "pdf":
                    target.setDataAndType(fileUri, "application/pdf");
                    break;
                case "epub":
                    target.setDataAndType(fileUri, "application/epub+zip");
                    break;
                case "mp4":
                    target.setDataAndType(fileUri, "video/*");
                    break;
                case "zip":
                    try {
                        globalMethods.showFragment(globalMethods.getFragmentForElement(fHolder.jsonObject),
                                globalMethods.getParentParentID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Every type except zip starts the view intent; NO_HISTORY keeps the viewer out of the
            // back stack, and the read grant lets it read the content URI.
            if (!fHolder.jsonObject.optString("download_type").equals("zip")) {
                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.getMainActivityInstance().startActivity(target);
            }
        }
    }

    /**
     * Attached while a download runs; it cancels the download and returns the holder to the
     * download state.
     */
    public class DownloadCancelOnClickListener implements View.OnClickListener {
        StaggeredGridHolder fHolder;

        DownloadCancelOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public void onClick(View view) {
            // The download id is read from the view model's map by item id rather than from the
            // holder's own field, and is then stored on the holder.
            fHolder.downloadId = globalViewModel.getHashMapOfDownloadingIDs().get(fHolder.jsonObject.optString("id"));
            // An id of -1 makes the tap do nothing.
            if (fHolder.downloadId != -1) {
                globalMethods.removeObjectFromDownloadListObject(fHolder.jsonObject);
                globalMethods.removeDownloadingIDsFromHashMap(fHolder.jsonObject.optString("id"));
                // DownloadManager.remove cancels the download and deletes any partial file it
                // wrote.
                globalViewModel.getDownloadManager().remove(fHolder.downloadId);
                fHolder.progressBarDownload.setVisibility(View.GONE);
                fHolder.rightIcon.setText(R.string.ti_download);
                fHolder.rightIcon.setOnClickListener(new DownloadFileOnClickListener(fHolder));
            }
        }
    }

    /**
     * A long press on a downloaded item asks whether to delete its file.
     */
    public class DeleteFileOnClickListener implements View.OnLongClickListener {
        StaggeredGridHolder fHolder;

        DeleteFileOnClickListener(StaggeredGridHolder fHolder) {
            this.fHolder = fHolder;
        }

        @Override
        public boolean onLongClick(View view) {
            // The click handler gets the index of the chosen entry and compares that entry's text,
            // so only the second entry deletes.
            final CharSequence[] items = {"Abbrechen", "OK"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("\"" + fHolder.jsonObject.optString("name") + "\" löschen?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    //Delete file from local storage pressing the OK button
                    if (items[item].equals("OK")
                            && isInDownloadFolder(fHolder.jsonObject.optString("download_name"))) {
                        globalMethods.deleteFile(fHolder.jsonObject);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

}
