/*
 * Shows a list of JSON entries in a bottom sheet with pull-to-refresh. The entries come either
 * from an HTTP link in the "interface" argument, which is fetched again on every refresh, or from
 * an array handed in through setJSONContentArray or addItem. refreshContent chooses between these
 * sources, and filterListItems then builds the adapter from the entries not marked "No" for
 * showInApp, rewriting their text fields first. onItemClick maps the clicked row back to its index
 * in the full array for GlobalMethods. The view model and the progress bar are shared with the
 * other screens of MainActivity.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {
    private GlobalMethods globalMethods = new GlobalMethods();
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private String headerTextButtonRight;
    private String headerTitle;
    private String interfaceLink;
    private String interfaceParameter;
    /**
     * For an HTTP link this array is replaced on every refresh; otherwise it is the only source of
     * entries.
     */
    private JSONArray jsonContentArray = new JSONArray();
    public ListView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public void addItem(JSONObject jsonObject) {
        this.jsonContentArray.put(jsonObject);
    }

    /**
     * Neither this nor addItem changes the shown list until refreshContent runs. With an HTTP
     * link, that refresh discards the change, because the array is fetched again.
     */
    public void removeItem(int i) {
        this.jsonContentArray.remove(i);
    }

    public void setJSONContentArray(JSONArray jsonArray) {
        this.jsonContentArray = jsonArray;
    }

    public JSONArray getJSONContentArray() {
        return this.jsonContentArray;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The fields start as "", but getString returns null for an absent key, which is why
        // refreshContent checks interfaceLink for null.
        Bundle arguments = getArguments();
        this.interfaceLink = "";
        this.interfaceParameter = "";
        this.headerTitle = "";
        this.headerTextButtonRight = "";
        if (arguments != null) {
            this.interfaceLink = arguments.getString("interface");
            this.interfaceParameter = arguments.getString("interface_parameter");
            this.headerTitle = arguments.getString("header_title");
            this.headerTextButtonRight = arguments.getString("header_textbutton_right");
        }
        return layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        if (getView() != null) {
            this.mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_content);
            // Pull-to-refresh reloads the list and scrolls back to the first row.
            this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FragmentList.this.refreshContent(0, 0);
                }
            });
            this.listView = getView().findViewById(R.id.list);
            JSONObject jsonLayoutConfig = this.globalViewModel.getJsonLayoutConfig();
            // The layout config is checked for null here, so the list still appears when no config
            // has been loaded.
            if (jsonLayoutConfig != null) {
                if (!jsonLayoutConfig.optString("background_color").equals("")) {
                    getView().setBackgroundColor(Color.parseColor(jsonLayoutConfig.optString("background_color").substring(0, 7)));
                }
            }
            this.globalMethods.setHeaderTitleAndButton(this.headerTitle, this.headerTextButtonRight);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from the top, so the scroll position is not kept across
        // pauses.
        refreshContent(0, 0);
        // The keyboard is shown again if the search field still has focus when the fragment
        // returns.
        if (this.globalViewModel.getEditTextSearch().isFocused()) {
            this.globalViewModel.getImm().showSoftInput(this.globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * position and top are passed on to setSelectionFromTop once the adapter is rebuilt; (5, 20)
     * puts row 5 twenty pixels below the top of the list.
     */
    public void refreshContent(final int position, final int top) {
        // Clearing the array for an HTTP link makes the length check below always true, so such a
        // list is always fetched again. Any other link, or none, goes straight to filtering the
        // array as it is.
        if (this.interfaceLink != null && this.interfaceLink.contains("http")) {
            this.jsonContentArray = new JSONArray();
        }
        if (this.jsonContentArray.length() == 0 && this.interfaceLink != null && this.interfaceLink.contains("http")) {
            if (this.globalMethods.isConnectedToInternet()) {
                // The request URL is the link with the string that getInterfaceParameterString
                // builds from the interface_parameter argument appended.
                String link = this.interfaceLink + this.globalMethods.getInterfaceParameterString(this.interfaceParameter);
                Log.i("_interfaceLink", "refreshContent: " + link);
                // On failure, or with an answer that is no JSON array, the list stays as it is and
                // the progress bar and refresh indicator stop.
                new AsyncHttpClient().get(link, new JsonArrayResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        FragmentList.this.jsonContentArray = response;
                        // An empty answer of a tab's list gets the tab's empty-data entry: setCurrentFragmentToolbarTabbar puts it into an empty list.
                        if (response.length() == 0 && FragmentList.this == FragmentList.this.globalViewModel.getCurrentFragment() && FragmentList.this.getTag().endsWith("_root")) {
                            FragmentList.this.globalMethods.setCurrentFragmentToolbarTabbar(FragmentList.this, FragmentList.this.getTag());
                        }
                        // An account list is also stored in the preferences under "accountlist".
                        if (FragmentList.this.interfaceLink.contains("accountlist")) {
                            FragmentList.this.globalMethods.storeJSONArrayToPreferences("accountlist", FragmentList.this.jsonContentArray);
                        }
                        FragmentList.this.filterListItems(position, top);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                        FragmentList.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
                        FragmentList.this.mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            } else {
                // Without a connection, a non-cancelable dialog appears. OK retries with the same
                // scroll position, while the settings button only opens the Wi-Fi settings and
                // starts no retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
                builder.setTitle("Hinweis");
                builder.setMessage("Es besteht anscheindend keine Verbindung zum Internet.");
                builder.setNeutralButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MainActivity.getMainActivityInstance().startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    }
                });
                builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        FragmentList.this.refreshContent(position, top);
                    }
                });
                builder.create().show();
            }
        } else {
            filterListItems(position, top);
        }
    }

    private void filterListItems(int position, int top) {
        // A response that arrives after the fragment has left is dropped: the screen shown now stays as it is.
        if (getContext() == null) {
            return;
        }
        // A new adapter is built on every call, so entries removed from the array disappear from
        // the list.
        ListAdapter listAdapter = new ListAdapter(Objects.requireNonNull(getContext()));
        for (int index = 0; index < this.jsonContentArray.length(); index++) {
            try {
                // Only the exact value "No" hides an entry; an entry without showInApp is shown.
                if (!this.jsonContentArray.getJSONObject(index).optString("showInApp").equals("No")) {
                    // The four fields are overwritten inside jsonContentArray itself, so later
                    // readers of the array see the parsed text.
                    this.jsonContentArray.getJSONObject(index).put("name", this.globalMethods.parseInterfaceParameter(this.jsonContentArray.getJSONObject(index).optString("name")));
                    this.jsonContentArray.getJSONObject(index).put("subtitle", this.globalMethods.parseInterfaceParameter(this.jsonContentArray.getJSONObject(index).optString("subtitle")));
                    this.jsonContentArray.getJSONObject(index).put("subline", this.globalMethods.parseInterfaceParameter(this.jsonContentArray.getJSONObject(index).optString("subline")));
                    this.jsonContentArray.getJSONObject(index).put("value", this.globalMethods.parseInterfaceParameter(this.jsonContentArray.getJSONObject(index).optString("value")));
                    listAdapter.addItem(jsonContentArray.getJSONObject(index));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Without a view the adapter is not attached, but the progress bar and the refresh
        // indicator are still stopped.
        if (getView() != null) {
            this.listView.setAdapter(listAdapter);
            this.listView.setOnItemClickListener(this);
            this.listView.setSelectionFromTop(position, top);
        }
        this.globalViewModel.getProgressBar().setVisibility(View.GONE);
        this.mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position is the row in the adapter, which holds only the shown entries: the click goes
        // to that entry's index in jsonContentArray.
        int index = 0;
        // The objects are compared by identity. Example: with the array [A hidden, B, C], the
        // adapter holds [B, C], so a click on position 1 finds C at index 2. If nothing matches,
        // index ends at the array length.
        while (index < this.jsonContentArray.length() && this.jsonContentArray.opt(index) != adapterView.getItemAtPosition(position)) {
            index++;
        }
        this.globalMethods.onListItemClickGlobal(index);
    }
}
