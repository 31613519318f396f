/*
 * Fills a ListView from JSON objects added one at a time, styling each row from its CSS string, an
 * icon font, a private-setting value and a download state. getView inflates a new row per call.
 * For favourite rows and download rows without a nextviewtype, getView hands click handling to
 * setDownloadState. setDownloadState picks open and delete, cancel, or download from the file and
 * downloading-id checks of GlobalMethods. A started download stores its holder in
 * downloadViewHolders and registers the completion receiver on the first one. The receiver matches
 * finished DownloadManager entries to those holders and calls downloadCompleted, which records the
 * file, unzips if asked and redraws the row.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * ListView adapter of the list screen (FragmentList): shows JSON rows; the list twin of StaggeredGridAdapter.
 * Rows with a nextviewtype or an action are left to FragmentList.onItemClick; download rows handle their
 * own clicks (open/delete, cancel, download).
 */
public class ListAdapter extends BaseAdapter {
    private GlobalMethods globalMethods = new GlobalMethods();
    private GlobalViewModel globalViewModel;
    /**
     * Rows in the order addItem received them; a row's position is its index here.
     */
    private JSONArray jsonListItemArray = new JSONArray();
    /**
     * Used to inflate rows, for setCSS and for the delete dialog.
     */
    private Context context;
    // Holders that started a download, searched by the completion receiver (as in the grid).
    private List<ViewHolder> downloadViewHolders = new ArrayList<ViewHolder>();
    /**
     * Built once in the constructor; registered with MainActivity only when the first download
     * starts.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Keeps the row's JSON and the DownloadManager id of its download; downloadId stays 0 until
     * download is called for that holder.
     */
    public class ViewHolder {
        JSONObject jsonObject;
        long downloadId;
        View itemView;
        ImageView image;
        TextView icon;
        TextView name;
        TextView subtitle;
        TextView subline;
        TextView value;
        CheckBox checkBox;
        ProgressBar progressBarDownload;
        TextView rightIcon;

        ViewHolder(View itemView) {
            this.itemView = itemView;
            image = itemView.findViewById(R.id.list_image);
            icon = itemView.findViewById(R.id.list_icon);
            name = itemView.findViewById(R.id.list_name);
            subtitle = itemView.findViewById(R.id.list_subtitle);
            subline = itemView.findViewById(R.id.list_subline);
            value = itemView.findViewById(R.id.list_value);
            checkBox = itemView.findViewById(R.id.list_checkbox);
            progressBarDownload = itemView.findViewById(R.id.list_progress_bar_download);
            rightIcon = itemView.findViewById(R.id.list_right_icon);
            // The right icon always uses the themify font, matching the ti_ strings set on it
            // later.
            rightIcon.setTypeface(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf"));
        }
    }

    ListAdapter(Context context) {
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        this.context = context;
        // As in the grid: every completed download is checked against the holders that started one here.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An unfiltered query lists every download the manager knows, and each entry is
                // compared with every stored holder. The downloading-id condition skips holders
                // already completed or cancelled, so a holder is not completed twice.
                Cursor c = globalViewModel.getDownloadManager().query(new DownloadManager.Query());
                while (c.moveToNext()) {
                    for (ViewHolder holder : downloadViewHolders) {
                        if (holder.downloadId == c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))
                                && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                                && globalMethods.isFileDownloading(holder.jsonObject.optString("id"))) {
                            downloadCompleted(holder);
                        }
                    }
                }
                // Closed after the full scan; the cursor is not reused.
                c.close();
            }
        };
    }

    void addItem(JSONObject item) {
        jsonListItemArray.put(item);
        // Notified on every item, so adding n items redraws the list n times.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jsonListItemArray.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for a position outside the array.
        return jsonListItemArray.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes of the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is inflated anew: setCSS and the download listeners change a row's views for good,
        // so a recycled row would carry them over to another entry.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item, parent, false));
        holder.jsonObject = jsonListItemArray.optJSONObject(position);
        JSONObject item = holder.jsonObject;
        // Same order as the grid: "title" is also found inside "subtitle".
        String css = item.optString("css");
        // Element 0 of each result is the style for one view, and element 1 is passed to the next
        // lookup, so each key is searched in what the earlier lookups passed on.
        String[] subtitleCss = globalMethods.getCSSString("subtitle", css);
        String[] titleCss = globalMethods.getCSSString("title", subtitleCss[1]);
        String[] iconCss = globalMethods.getCSSString("icon", titleCss[1]);
        String colorizeStyle = globalMethods.getCSSString("colorize", iconCss[1])[0];

        // A thumb is shown first, but an icon below hides it again, so an icon wins when both are
        // given.
        if (!item.optString("thumb").equals("")) {
            holder.image.setVisibility(View.VISIBLE);
            globalViewModel.getImageLoader().displayImage(item.optString("thumb"), holder.image, globalViewModel.getDisplayImageOptions());
        }
        if (!item.optString("icon").equals("")) {
            String font = "fonts/themify.ttf";
            String add = "";
            // The prefix picks the font and the resource name. Example: "fa-star" uses fontawesome
            // and looks up fa_star; "gear" uses themify and looks up ti_gear.
            if (item.optString("icon").startsWith("fa-")) {
                font = "fonts/fontawesome-webfont.ttf";
            } else if (item.optString("icon").startsWith("et-")) {
                font = "fonts/entypo.ttf";
            } else if (item.optString("icon").startsWith("gi-")) {
                font = "fonts/glyphicons-halflings-regular.ttf";
            } else {
                add = "ti_";
            }
            holder.image.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setTypeface(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), font));
            int resId = MainActivity.getMainActivityInstance().getResources().getIdentifier(add +
                    item.optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
            // getIdentifier returns 0 for an unknown name; the icon view is then visible with
            // whatever text the layout gives it.
            if (resId != 0) {
                holder.icon.setText(resId);
            }
            if (!iconCss[0].equals("")) {
                globalMethods.setCSS(iconCss[0], holder.icon, context);
            }
        }
        holder.name.setText(item.optString("name"));
        if (globalViewModel.getCssH1StyleString() != null) {
            // The general heading style is applied before the row's own title style, so the title
            // style is applied last.
            globalMethods.setCSS(globalViewModel.getCssH1StyleString(), holder.name, context);
        }
        if (!titleCss[0].equals("")) {
            globalMethods.setCSS(titleCss[0], holder.name, context);
        }
        showText(holder.subtitle, item.optString("subtitle"), subtitleCss[0]);
        showText(holder.subline, item.optString("subline"), "");
        if (!colorizeStyle.equals("")) {
            // The colorize style goes to the whole row view, not to a single text.
            globalMethods.setCSS(colorizeStyle, holder.itemView, context);
        }
        // Private settings: the row click (onListItemClickGlobal) stores the value; the row shows it.
        if (item.optString("action").contains("actionSetPrivateSetting")) {
            if (item.optString("form_type").equals("input")) {
                showText(holder.value, item.optString("value"), "");
            } else if (item.optString("form_type").equals("checkbox")) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Example: value "1" and value_selected "1" check the box; an empty value leaves
                // it unchecked even if value_selected is also empty.
                holder.checkBox.setChecked(!item.optString("value").equals("")
                        && item.optString("value").equals(item.optString("value_selected")));
            }
        }
        // Downloaded files of the downloads list ("favourite") and download rows of any list; all other
        // rows keep the list's item click.
        if (item.optString("type").equals("favourite")
                || (item.optString("nextviewtype").equals("") && !item.optString("download").equals(""))) {
            setDownloadState(holder);
        } else if (!item.optString("nextviewtype").equals("")) {
            holder.rightIcon.setText(R.string.ti_angle_right);
            holder.rightIcon.setVisibility(View.VISIBLE);
        }
        return holder.itemView;
    }

    private void showText(TextView textView, String text, String style) {
        // Empty text leaves the view in the visibility the layout gave it.
        if (text.equals("")) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        if (globalViewModel.getCssBodyStyleString() != null) {
            // The body style is applied first and the row's own style after it, when one is given.
            globalMethods.setCSS(globalViewModel.getCssBodyStyleString(), textView, context);
        }
        if (!style.equals("")) {
            globalMethods.setCSS(style, textView, context);
        }
    }

    /**
     * The three states of the grid: file there (open on click, delete on long click), downloading
     * (cancel on click), absent (download on click).
     */
    private void setDownloadState(final ViewHolder holder) {
        String id = holder.jsonObject.optString("id");
        // Reset on every call because this method runs again on the same holder after a download
        // starts, completes or is cancelled.
        holder.rightIcon.setVisibility(View.VISIBLE);
        holder.progressBarDownload.setVisibility(View.GONE);
        try {
            // The file check comes first, so a file already present shows as openable even if its
            // id is also in the downloading map.
            if (globalMethods.isFileAlreadyThere(id)) {
                holder.rightIcon.setText(R.string.ti_angle_right);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFile(holder.jsonObject);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmDelete(holder.jsonObject);
                        return true;
                    }
                });
            } else if (globalMethods.isFileDownloading(id)) {
                // Progress bar and cancel icon show while the id is in the downloading map; a tap
                // cancels.
                holder.rightIcon.setText(R.string.ti_na);
                holder.progressBarDownload.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelDownload(holder);
                    }
                });
            } else {
                // Neither present nor downloading: a tap starts the permission check and download.
                holder.rightIcon.setText(R.string.ti_download);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestDownload(holder);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter and holder are stored first, so MainActivity.onRequestPermissionsResult (request code 1)
     * can resume the download.
     */
    private void requestDownload(ViewHolder holder) {
        // Without a connection the tap does nothing and shows no message.
        if (!globalMethods.isConnectedToInternet()) {
            return;
        }
        globalViewModel.setCurrentListAdapter(this);
        // Both are stored before the permission check, so the permission result can call download
        // on this adapter with this holder.
        globalViewModel.setDownloadViewHolder(holder);
        if (ContextCompat.checkSelfPermission(MainActivity.getMainActivityInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            download(holder);
        } else {
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public void download(ViewHolder holder) {
        // The returned id is what the receiver compares with COLUMN_ID and what ties the holder to
        // its DownloadManager entry.
        holder.downloadId = globalMethods.download(holder.jsonObject);
        // The receiver listens from this adapter's first download on, so that a new adapter with
        // each refresh of the list adds none.
        if (downloadViewHolders.isEmpty()) {
            // The list only grows, so this branch is taken once per adapter and the receiver is
            // registered at most once by it.
            MainActivity.getMainActivityInstance().registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Holders stay in the list after completion; the receiver's downloading-id test keeps old
        // holders from matching again.
        downloadViewHolders.add(holder);
        // GlobalMethods.download marked the id as downloading: the row shows progress and cancel.
        setDownloadState(holder);
    }

    private void downloadCompleted(ViewHolder holder) {
        String downloadName = holder.jsonObject.optString("download_name");
        // The file is recorded and its id leaves the downloading map before the redraw, so
        // setDownloadState no longer sees it as downloading.
        globalMethods.addObjectToDownloadList(holder.jsonObject);
        globalMethods.removeDownloadingIDsFromHashMap(holder.jsonObject.optString("id"));
        // Unzips only when download_action is unzip and the file is in the download folder. Only
        // the "no_space" result deletes the file and shows the alert; other results are ignored
        // here.
        if (holder.jsonObject.optString("download_action").equals("unzip") && StaggeredGridAdapter.isInDownloadFolder(downloadName)
                && globalMethods.unzip(downloadName).equals("no_space")) {
            globalMethods.deleteFile(holder.jsonObject);
            new AlertDialog.Builder(MainActivity.getMainActivityInstance())
                    .setMessage("Nicht genügend Speicherplatz vorhanden.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }
        setDownloadState(holder);
    }

    private void cancelDownload(ViewHolder holder) {
        String id = holder.jsonObject.optString("id");
        // A null id means the download is no longer tracked as running, and the tap then changes
        // nothing.
        Long downloadId = globalViewModel.getHashMapOfDownloadingIDs().get(id);
        if (downloadId != null) {
            globalMethods.removeDownloadingIDsFromHashMap(id);
            // DownloadManager.remove stops the download and deletes its partial file.
            globalViewModel.getDownloadManager().remove(downloadId);
            setDownloadState(holder);
        }
    }

    private void openFile(JSONObject item) {
        // A row whose file is not in the download folder does nothing on tap.
        if (!StaggeredGridAdapter.isInDownloadFolder(item.optString("download_name"))) {
            return;
        }
        // A zip opens its next view instead of a viewer.
        if (item.optString("download_type").equals("zip")) {
            try {
                // A zip opens the next view built from its own config, shown under the
                // parent-parent id.
                globalMethods.showFragment(globalMethods.getFragmentForElement(item), globalMethods.getParentParentID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Example: download_name "a.pdf" resolves to App_Download/a.pdf under external storage.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/App_Download/" + item.optString("download_name"));
        // The authority string must match the file provider the app declares, or getUriForFile
        // throws.
        Uri fileUri = FileProvider.getUriForFile(MainActivity.getMainActivityInstance(), "com.drarorio.android.blu.fileProvider", file);
        String type = null;
        // Download types other than pdf, epub and mp4 leave the type null, so the intent carries
        // only the content URI.
        switch (item.optString("download_type")) {
            case "pdf":
                type = "application/pdf";
                break;
            case "epub":
                type = "application/epub+zip";
                break;
            case "mp4":
                type = "video/*";
                break;
        }
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(fileUri, type);
        // NO_HISTORY keeps the viewer out of the back stack; the read grant lets the viewer open
        // the content URI.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity.getMainActivityInstance().startActivity(target);
    }

    private void confirmDelete(final JSONObject item) {
        // Index 1 of the list is OK; choosing Abbrechen or dismissing the dialog deletes nothing.
        final CharSequence[] items = {"Abbrechen", "OK"};
        new AlertDialog.Builder(context)
                .setTitle("\"" + item.optString("name") + "\" löschen?")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder check is repeated at the moment of the choice, so a file
                        // removed in between is not deleted again.
                        if (items[which].equals("OK") && StaggeredGridAdapter.isInDownloadFolder(item.optString("download_name"))) {
                            globalMethods.deleteFile(item);
                        }
                    }
                })
                .show();
    }
}
