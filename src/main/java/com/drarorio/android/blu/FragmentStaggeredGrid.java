/*
 * Loads a JSON array from an interface link and shows its objects in a two-column staggered grid
 * inside a bottom-sheet dialog fragment. onCreateView reads the link, its parameter and the header
 * texts from the arguments. onViewCreated wires the pull-to-refresh gesture, sets the header and
 * runs the first load. Every load, first or pulled, goes through refreshContent. refreshContent
 * either shows a no-connection dialog or requests the link and builds a new adapter from the
 * answer. Either outcome of the request hides the shared progress bar and the swipe spinner.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Objects;

import org.json.JSONArray;

/**
 * Collection screen: the items of its interface link in a staggered grid of two columns.
 */
public class FragmentStaggeredGrid extends BottomSheetDialogFragment {
    private GlobalMethods globalMethods = new GlobalMethods();
    /**
     * Taken from MainActivity's instance when this fragment object is built, so the progress bar
     * hidden below is the one held by that activity-scoped view model.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    /**
     * All four texts default to "" so a missing argument still yields a usable string for the
     * header call and the URL concatenation.
     */
    private String headerTextButtonRight = "";
    private String headerTitle = "";
    private String interfaceLink = "";
    private String interfaceParameter = "";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Read before the view exists so onViewCreated can already pass the header texts and start
        // the request; a missing key gives "" through the default.
        Bundle arguments = getArguments();
        if (arguments != null) {
            interfaceLink = arguments.getString("interface", "");
            interfaceParameter = arguments.getString("interface_parameter", "");
            headerTitle = arguments.getString("header_title", "");
            headerTextButtonRight = arguments.getString("header_textbutton_right", "");
        }
        // Not attached here (false): the fragment machinery adds the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_staggered_grid, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_grid);
        // A pull runs the same load as the first display, so both replace the grid the same way.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        recyclerView = view.findViewById(R.id.grid);
        globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);
        refreshContent();
    }

    private void refreshContent() {
        if (!globalMethods.isConnectedToInternet()) {
            // The dialog cannot be dismissed except by OK, and OK calls refreshContent again, so
            // the check repeats until a connection exists; each failed check opens a new dialog.
            new AlertDialog.Builder(MainActivity.getMainActivityInstance()).setTitle("Hinweis")
                    .setMessage("Es besteht anscheindend keine Verbindung zum Internet.")
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            refreshContent();
                        }
                    }).show();
            return;
        }
        // Nothing is inserted between the link and whatever getInterfaceParameterString builds
        // from the parameter argument.
        String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);
        Log.i("_interfaceLink", "refreshContent: " + link);
        // The handler's callbacks come back on the looper of the calling thread, here the UI
        // thread, so they touch views directly.
        new AsyncHttpClient().get(link, new JsonArrayResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A response after the view is gone is dropped.
                if (getView() == null) {
                    return;
                }
                // After the getView check the fragment is attached, so getContext is expected to
                // be non-null; requireNonNull throws if it is not.
                StaggeredGridAdapter staggeredGridAdapter = new StaggeredGridAdapter(Objects.requireNonNull(getContext()));
                for (int index = 0; index < response.length(); index++) {
                    // optJSONObject gives null for an entry that is not an object, and that null
                    // is passed on to addItem as is.
                    staggeredGridAdapter.addItem(response.optJSONObject(index));
                }
                // A fresh layout manager with each answer: an earlier one still holds the span lines of the adapter before
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                // Setting a new adapter drops every item of the previous answer, so a refresh
                // shows only the latest response.
                recyclerView.setAdapter(staggeredGridAdapter);
                globalViewModel.getProgressBar().setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // On failure the grid keeps the adapter of the last successful answer; only the
                // loading indicators are cleared.
                Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                globalViewModel.getProgressBar().setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
