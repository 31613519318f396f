/*
 * Receives calls from the detail page's JavaScript and turns them into app actions. Call, mail,
 * website, action and nextviewtype calls become a JSON config that perform runs on the UI thread.
 * perform uses the same click listener a button with that config would get, with goBack and
 * refreshView handled beside it. Route, calendar and video start an intent at once. Favourite
 * toggles the given config in the view model's favourites list. Download stores its config in the
 * view model before checking the storage permission. Input that fails to parse as JSON is printed
 * and otherwise ignored.
 */
package com.drarorio.android.blu;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge of the detail page: the page's CB… functions (FragmentDetail.addJSFunctionDefinitions)
 * call these methods as Android.CB…(…). They run on a background thread, so view and fragment work
 * goes to the UI thread.
 */
public class JavaScriptInterface {
    /**
     * Used only to start the route, calendar and video intents.
     */
    private Context context;
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    public JavaScriptInterface(Context context) {
        this.context = context;
        // The view model comes from MainActivity's instance, so favourites, the download config
        // and the current fragment are the ones that activity holds.
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
    }

    @JavascriptInterface
    public void CBcall(String number) {
        try {
            // Example: CBcall("123") builds {"action":"doCall","target":"123"}, the same shape as
            // a button config with that action.
            perform(new JSONObject().put("action", "doCall").put("target", number));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void CBmail(String recipients) {
        try {
            perform(new JSONObject().put("action", "doMail").put("target", recipients));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void CBwebsite(String url) {
        try {
            // Unlike call and mail, a website is expressed as a nextviewtype of external_url
            // rather than an action.
            perform(new JSONObject().put("nextviewtype", "external_url").put("target", url));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void CBroute(String address) {
        // Example: "A B" becomes geo:0,0?q=A%20B; the 0,0 coordinates leave the map app to search
        // the query text.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    @JavascriptInterface
    public void CBcalendar(String eventLocation) {
        // Opens the calendar's insert screen with only the location filled in; the user completes
        // the event there.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void CBvideo(String videoURL) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
        intent.putExtra("force_fullscreen", true);
        context.startActivity(intent);
    }

    // Marks the detail page (its config) as favourite, or unmarks it if its id is already there
    @JavascriptInterface
    public void CBfavourite(String nextviewtype) {
        try {
            JSONObject config = new JSONObject(nextviewtype);
            // Matching is by "id" only; the first match is removed and the method returns, so a
            // second call with the same config adds it back. Example: favourites with ids a and b,
            // config id b, removes index 1.
            for (int i = 0; i < globalViewModel.getArrayOfFavouriteObjects().length(); i++) {
                if (globalViewModel.getArrayOfFavouriteObjects().getJSONObject(i).optString("id").equals(config.optString("id"))) {
                    globalMethods.removeObjectFromFavouriteList(i);
                    return;
                }
            }
            globalMethods.addObjectToFavouriteList(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // An action name (goBack, refreshView, doScanner) or a config with action and target (doCall, doMail)
    @JavascriptInterface
    public void CBaction(String action) {
        try {
            // Only a leading "{" selects parsing. Example: "goBack" becomes {"action":"goBack"}. A
            // string starting with a space is wrapped as an action name even if it holds JSON.
            perform(action.startsWith("{") ? new JSONObject(action) : new JSONObject().put("action", action));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void CBnextviewtype(String nextviewtype) {
        try {
            // The whole argument must be one JSON object; anything else ends in the catch and
            // nothing happens.
            perform(new JSONObject(nextviewtype));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Download as the media rows do; without the permission MainActivity.onRequestPermissionsResult resumes it
    @JavascriptInterface
    public void CBdownloadItem(String config) {
        try {
            final JSONObject downloadJSONObject = new JSONObject(config);
            // Stored before the permission check so the permission callback can find the config if
            // the user has to grant access first.
            globalViewModel.setDownloadJSONObject(downloadJSONObject);
            MainActivity.getMainActivityInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        globalMethods.download(downloadJSONObject);
                    } else {
                        // Request code 1 is the same one ListAdapter uses, so both paths share one
                        // permission result.
                        ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Does on the UI thread what a button with this config does (GlobalMethods.getOnClickListener),
    // and goBack / refreshView as a list row does (GlobalMethods.onListItemClickGlobal)
    private void perform(final JSONObject config) {
        MainActivity.getMainActivityInstance().runOnUiThread(new Runnable() {
            public void run() {
                // getOnClickListener returns null for configs it has no listener for; the listener
                // is run with a null view since no button was tapped.
                View.OnClickListener listener = globalMethods.getOnClickListener(config);
                if (listener != null) {
                    listener.onClick(null);
                } else if (config.optString("action").contains("goBack")) {
                    MainActivity.getMainActivityInstance().onBackPressed();
                } else if (config.optString("action").contains("refreshView")) {
                    // A detail screen reloads its own content; any other current screen is
                    // refreshed through onRefreshView.
                    if (globalViewModel.getCurrentFragment() instanceof FragmentDetail) {
                        ((FragmentDetail) globalViewModel.getCurrentFragment()).refreshContent();
                    } else {
                        globalMethods.onRefreshView();
                    }
                }
            }
        });
    }
}
