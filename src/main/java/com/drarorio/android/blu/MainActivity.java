/*
 * Runs the app's main screen and routes everything that happens on it into one GlobalViewModel and
 * one GlobalMethods helper, both held in static fields. onCreate builds them, configures the
 * shared ImageLoader, and then either loads the layout config for a stored authcode or shows the
 * account list; a "custom" extra can then open a push template. Toolbar, tabbar, search bar,
 * filter and option handlers read the current fragment's tag ("main_root", "t2_root" to "t4_root")
 * to pick that tab's JSON object and fragment, and pass them to showFragment. onResume sends a
 * launch counter on a background thread and replays a pending scan result, and onStop saves
 * downloads and favourites under the current authcode.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Last activity seen by onCreate or onResume, handed out by getMainActivityInstance; it stays
     * null until the first onCreate.
     */
    private static MainActivity instance;
    private TextView searchIcon;
    private CardView resetIcon;
    /**
     * Static, so the inner listener classes and every handler share the view model that the latest
     * onCreate obtained.
     */
    private static GlobalViewModel globalViewModel;
    private static GlobalMethods globalMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned before the view model and GlobalMethods are created, so any code they run
        // during onCreate already finds this activity through getMainActivityInstance.
        instance = this;

        //GlobalViewModel
        globalViewModel = ViewModelProviders.of(this).get(GlobalViewModel.class);

        //GlobalMethods
        globalMethods = new GlobalMethods();

        // Width is the default display's full pixel width; requireNonNull throws
        // NullPointerException if the window service is missing rather than failing later.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        Objects.requireNonNull((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        globalViewModel.setDisplayWidth(displayMetrics.widthPixels);

        //SearchBar Handling
        globalViewModel.getEditTextSearch().addTextChangedListener(new EditTextChangeListener());
        // The text watcher runs the live search on each change, while the editor action (keyboard
        // enter or done) only closes the keyboard and restores the tabbar.
        globalViewModel.getEditTextSearch().setOnEditorActionListener(new OnEditorActionListener());
        // Both views must be bound here, before any search handler or the text watcher touches
        // them.
        searchIcon = findViewById(R.id.search_icon);
        resetIcon = findViewById(R.id.reset_icon);

        // Create global configuration and initialize ImageLoader with this configuration
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Decoded images are capped at 1440 by 2560 pixels in memory and on disc; the disc copies
        // are written as PNG into an unbounded cache in the app's cache directory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(1440, 2560)
                .discCacheExtraOptions(1440, 2560, Bitmap.CompressFormat.PNG, 100)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();

        // ImageLoader is a process-wide singleton, so a recreated activity keeps the configuration
        // from the first init instead of initialising it again.
        if(!ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().init(config);
        }
        //Make an ImageLoaderInstance to use it in the Application.
        globalViewModel.setImageLoader(ImageLoader.getInstance());


        //AuthCode vorhanden ? Dann wird die appLayoutConfig eingelesen : Es wird die Accountliste laden ...
        if(!globalViewModel.getAuthcode().equals("-1")) {
            //Ich gehe davon aus das einer Applikation geöffnet wurde...
            globalMethods.readLayoutConfig(globalViewModel.getAuthcode());
        }else{
            //Es wird die Accountliste geladen. -> Wir prüfen ob bereits Daten vorhanden sind...
            globalViewModel.setJsonContentConfigArray(globalMethods.getJSONArrayFromPreferences(globalMethods.getStringFromPreferences("currentContentConfig")));
            // An authcode of "-1" lands here; an empty content config array read from preferences
            // means nothing is cached, so the account list is shown, otherwise the cached config
            // string is handed straight to readContentConfig.
            try {
                if(globalViewModel.getJsonContentConfigArray().length() == 0){
                    readAccountlist();
                }else{
                    globalMethods.readContentConfig("", globalMethods.getStringFromPreferences("currentContentConfig"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Custom Link open:
        Bundle extras = getIntent().getExtras();
        // Extras are present only when the activity was started with them, for example from a push
        // notification carrying "custom".
        if (extras != null) {

            Log.i("_custom", "onCreate: " + extras.get("custom"));

            if(extras.get("custom") != null && extras.get("custom") != "") {
                // "custom" has the form template:id
                String customString = Objects.requireNonNull(extras.get("custom")).toString();
                String template = "";
                String id = "";
                // For "news:42", template is "news" and id is "42"; with no colon both stay empty,
                // and a third part such as in "a:b:c" is ignored.
                String [] split = customString.split(":");
                if(split.length > 1) {
                    template = split[0];
                    id = split[1];
                }
                Log.i("_template", "onCreate: " + template);
                Log.i("_id", "onCreate: " + id);
                try {
                    // Only the first push template whose id equals the template part is used; its
                    // "###ID###" placeholder is replaced in the JSON object taken from the array,
                    // and the fragment is shown under that template's parent_id.
                    for(int i = 0; i < globalViewModel.getArrayOfPushTemplates().length(); i++){
                        if(globalViewModel.getArrayOfPushTemplates().getJSONObject(i).get("id").equals(template)){
                            JSONObject jsonObject = globalViewModel.getArrayOfPushTemplates().getJSONObject(i);
                            jsonObject.put("interface", jsonObject.getString("interface").replace("###ID###", Objects.requireNonNull(id)));
                            globalMethods.showFragment(globalMethods.getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));

                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so getMainActivityInstance returns the activity currently in
        // the foreground.
        instance = this;

        // A tracking id of "-1" skips tracking; the request runs on its own thread because Android
        // forbids network access on the main thread, and any failure is only printed.
        if(!globalViewModel.getTrackingID().equals("-1")){
            //Rufe CTracker nur bei Aufruf einer Applikation auf ( Nicht bei der Accountlist... )
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        sendCTrackerCounter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        }

        //Scanner
        if(!globalViewModel.getScannerParameter().equals("")){
            // Runs once after a scan: the scanned value replaces "###result###" in the scanner
            // interface, then the parameter is cleared so that later resumes open nothing.
            try {
                globalViewModel.getScannerjsonObject().put("interface", globalViewModel.getScannerInterface().replace("###result###", globalViewModel.getScannerParameter()));
                globalViewModel.setScannerParameter("");
                // The filled scanner element is shown under getParentParentID rather than a fixed
                // tab tag.
                globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getScannerjsonObject()), globalMethods.getParentParentID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keyed by the current authcode, so each opened app keeps its own lists across restarts.
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());
    }

    /**
     * Returns whichever instance was stored last; callers must handle null if no activity has been
     * created yet.
     */
    public static MainActivity getMainActivityInstance() {
        return instance;
    }

    /**
     * Increments a launch counter stored per authcode (file and key both named authcode plus
     * "_launchCounter"), so the first report sends 1, then sends the device and app data as a POST
     * whose parameters sit in the URL query.
     */
    private void sendCTrackerCounter() {
        SharedPreferences pref = getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_launchCounter", Context.MODE_PRIVATE);
        int launchCounter = pref.getInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter",0);
        launchCounter += 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(globalViewModel.getCurrentAppAuthcode() + "_launchCounter",launchCounter);
        // apply writes asynchronously; the incremented value is already in memory, so the next
        // call reads it even before the disk write finishes.
        editor.apply();


        ContentValues parameters = new ContentValues();
        parameters.put("tracking_id", globalViewModel.getTrackingID());
        parameters.put("cbin", globalViewModel.getDeviceId());
        parameters.put("type", "android");
        parameters.put("os", Build.VERSION.RELEASE);
        parameters.put("language", Locale.getDefault().getLanguage());
        parameters.put("name", globalViewModel.getDeviceName());
        parameters.put("counter", launchCounter);
        parameters.put("app_id", getString(R.string.app_name));
        parameters.put("version", globalViewModel.getVersionName());

        StringBuilder response = new StringBuilder();
        try {
            // The parameter string is rebuilt for the log line below, so the two copies can differ
            // only if the ContentValues changed in between.
            URL url = new URL("https://www.app-service.example/accounts/vendor/analytics/index.php?" + getParameterString(parameters));
            Log.i("CTRACKER EINTRAG: ", "https://www.app-service.example/accounts/vendor/analytics/index.php?" + getParameterString(parameters));
            HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
            httpconn.setRequestProperty("User-Agent", "");
            httpconn.setRequestMethod("POST");
            httpconn.setDoInput(true);

            httpconn.connect();
            // HttpURLConnection throws IOException here for an HTTP error status, which the catch
            // below prints; the response body is read but not used further.
            InputStream in = httpconn.getInputStream();
            //Lesen der Daten aus dem InputStream
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line= "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins every entry as key=value with "&" between them, encoding each side as UTF-8 form data;
     * for type "android" and os "9" the result is "type=android&os=9", a space becomes "+", and
     * entry order follows valueSet().
     */
    private String getParameterString(ContentValues parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Each value must be non-null, because toString is called on it without a check.
        for (Map.Entry<String, Object> entry : parameters.valueSet()) {
            // The first flag keeps a leading "&" off the string; every later entry is preceded by
            // one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Switches the screen to account-list mode: the empty authcode is what
     * onToolbarReloadButtonClick checks, the toolbar is restyled, the tabbar is hidden and CSS
     * styles are cleared before the list fragment is shown under "applist".
     */
    private void readAccountlist() throws JSONException {
        globalViewModel.setCurrentAppAuthcode("");
        //Setze die Toolbar auf den Wert für die AppList..
        globalViewModel.getToolbarLogo().setImageResource(R.drawable.logo);
        globalViewModel.getToolbarLogo().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        globalViewModel.getToolbarLogo().setPadding(0, 0, 0, 0);
        // Fixed 700-pixel logo width, centred in the toolbar, independent of the display width
        // stored earlier.
        Toolbar.LayoutParams layoutParams1 = new Toolbar.LayoutParams(700, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        globalViewModel.getToolbarLogo().setLayoutParams(layoutParams1);
        globalViewModel.getToolbar().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.toolbarBackground, null));
        // Replaces all system UI flags with only the light status bar flag, giving dark status bar
        // icons over the toolbar colour.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        globalViewModel.getToolbarReloadButton().setTextColor(ResourcesCompat.getColor(getResources(), R.color.toolbarIcon, null));

        globalViewModel.setFragment1SearchActive(false);
        globalViewModel.getTabbar().setVisibility(View.GONE);
        globalViewModel.setCssH1StyleString("");
        globalViewModel.setCssBodyStyleString("");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nextviewtype", "list");
            jsonObject.put("interface", "https://www.app-service.example/accounts/app-designer/appbase/?interface=accountlist");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Accountliste ist im Cache ? Dann übergeben wir diese als Array.
        Fragment fragmentList = globalMethods.getFragmentForElement(jsonObject);
        JSONArray arrayFromPreferences = globalMethods.getJSONArrayFromPreferences("accountlist");

        // With no cached account list the fragment is shown without data; otherwise the cached
        // array is set on it first.
        if (arrayFromPreferences.length() == 0) {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NEU geladen");

            globalMethods.showFragment(fragmentList, "applist");
        } else {
            Log.i("RELOAD", "readAccountlist: Accountliste wird NICHT NEU geladen");

            //Anpassen des Adapters auf die Datenparameter.
            FragmentList list = (FragmentList) fragmentList;
            list.setJSONContentArray(arrayFromPreferences);
            globalMethods.showFragment(fragmentList, "applist");

        }

    }

    @Override
    public void onBackPressed() {
        // The last remaining entry is never popped, so the back button finishes the activity
        // instead of leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            // The new top entry's name is used as a fragment tag, so back stack entries must be
            // named with the same tag their fragment was added under; with three entries, after
            // the pop the top is at index 1.
            String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

            Fragment _fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            globalMethods.setCurrentFragmentToolbarTabbar(_fragment, fragmentTag);

        } else {
            finish();
        }
    }

    /**
     * The toolbar back button shares all back behaviour, including finishing at the root.
     */
    public void onToolbarBackButtonClick(View ignored) {
        onBackPressed();
    }

    public void onToolbarOptionMenuClick(View ignored) {
        // Only the four tab root fragments with an option entry react; the blank button of a tab
        // without one does nothing. An option object without nextviewtype does
        // something only for actionSetUserPosition, and the current fragment must then be a
        // FragmentMap. The first tab's menu is shown under "mo", the others under "t2" to "t4".
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root") && globalViewModel.getFragmentOptionMenu() != null) {
            //Hole das Objekt aus getFragment1jsonOptionObject() hole action und nextviewtype.
            //Ohne nextviewtype wird bei actionSetUserPosition die eigene Position angezeigt, sonst das Optionsmenü.
            if (globalViewModel.getFragment1jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment1jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragmentOptionMenu(), "mo");
            }
        }
        // Tabs two to four are gated by a boolean option flag, while the first tab checks that its
        // menu fragment is not null.
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root") && globalViewModel.getFragment2Option()) {
            //Hole das Objekt aus getFragment2jsonOptionObject() hole action und nextviewtype.
            if (globalViewModel.getFragment2jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment2jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment2OptionMenu(), "t2");
            }
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root") && globalViewModel.getFragment3Option()) {
            //Hole das Objekt aus getFragment3jsonOptionObject() hole action und nextviewtype.
            if (globalViewModel.getFragment3jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment3jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment3OptionMenu(), "t3");
            }
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root") && globalViewModel.getFragment4Option()) {
            //Hole das Objekt aus getFragment4jsonOptionObject() hole action und nextviewtype.
            if (globalViewModel.getFragment4jsonOptionObject().optString("nextviewtype").equals("")) {
                if (globalViewModel.getFragment4jsonOptionObject().optString("action").equals("actionSetUserPosition")) {
                    ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                }
            } else {
                globalMethods.showFragment(globalViewModel.getFragment4OptionMenu(), "t4");
            }
        }

    }

    /**
     * Each tab's filter fragment is shown under that tab's short tag; any other current tag does
     * nothing, and a null tag throws only at the first check.
     */
    public void onFilterButtonClick(View ignored) {
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            globalMethods.showFragment(globalViewModel.getFragmentFilterButton(), "mo");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            globalMethods.showFragment(globalViewModel.getFragment2FilterButton(), "t2");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            globalMethods.showFragment(globalViewModel.getFragment3FilterButton(), "t3");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            globalMethods.showFragment(globalViewModel.getFragment4FilterButton(), "t4");
        }
    }

    public void onToolbarReloadButtonClick(View ignored) throws JSONException {
        // Offline, the click does nothing, so the cached configs and images are kept.
        if (globalMethods.isConnectedToInternet()) {
            globalViewModel.getImageLoader().clearDiscCache();
            globalViewModel.getImageLoader().clearMemoryCache();
            //Wenn wir in der Applikationsliste sind ...
            if(globalViewModel.getCurrentAppAuthcode().equals("")){
                Log.i("ACCOUNTLIST", "onToolbarReloadButtonClick: ");
                //Accountliste im Cache löschen...
                SharedPreferences sharedPref = getSharedPreferences("accountlist", Context.MODE_PRIVATE);
                sharedPref.edit().clear().apply();
                readAccountlist();
            }else{
                //Wir befinden uns in einer Applikation.
                Log.i("APP", "onToolbarReloadButtonClick: " + globalViewModel.getCurrentAppAuthcode());
                //AppLayoutConfig löschen
                SharedPreferences sharedPref2 = getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig", Context.MODE_PRIVATE);
                // Both cached configs of the current app are cleared before readLayoutConfig runs,
                // so the reload cannot reuse them.
                sharedPref2.edit().clear().apply();
                //AppContentConfig löschen
                SharedPreferences sharedPref3 = getSharedPreferences(globalViewModel.getCurrentAppAuthcode() + "_appContentConfig", Context.MODE_PRIVATE);
                sharedPref3.edit().clear().apply();

                //Neu laden
                globalMethods.readLayoutConfig(globalViewModel.getCurrentAppAuthcode());
            }
        }
    }

    /**
     * Saving must happen before readAccountlist, which sets the authcode to empty; saved
     * afterwards, the lists would land under keys without the app's authcode.
     */
    public void onToolbarLoadApplistButtonClick(View ignored) throws JSONException {
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads", globalViewModel.getArrayOfDownloadedObjects());
        globalMethods.storeJSONArrayToPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites", globalViewModel.getArrayOfFavouriteObjects());

        readAccountlist();
    }

    /**
     * Opens the search bar: field and cancel shown, search icon moved to the left with a 21-pixel
     * start margin, keyboard raised, tabbar hidden; hideSearchBarFunctions undoes each step.
     */
    public void onSearchbarClick(View ignored) {
        globalViewModel.getEditTextSearch().setVisibility(View.VISIBLE);

        // The reset icon appears only if text from an earlier search is still in the field.
        if (globalViewModel.getEditTextSearch().getText().length() > 0) {
            resetIcon.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMarginStart(21);
        searchIcon.setLayoutParams(layoutParams);

        globalViewModel.getTextViewCancel().setVisibility(View.VISIBLE);
        globalViewModel.getEditTextSearch().requestFocus();
        globalViewModel.getImm().showSoftInput(globalViewModel.getEditTextSearch(), InputMethodManager.SHOW_IMPLICIT);
        globalViewModel.getTabbar().setVisibility(View.GONE);

        // Marks calendar searches so FragmentCalendar can tell; onCancelClick clears the flag
        // again.
        if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")) {
            globalViewModel.setFragmentCalenderSearchActive(true);
        }
    }

    public void onEditTextClick(View ignored) {
        globalViewModel.getTabbar().setVisibility(View.GONE);

    }

    //Runs the search of the current tab once more than two characters are entered.
    private class EditTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //required but unused
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Searching starts at the third character and then runs on every change; for "abc" the
            // interface becomes the tab's search interface plus "&search=abc", and "a b c" is sent
            // as "a+b+c".
            if (globalViewModel.getEditTextSearch().getText().length() > 2) {
                try {
                    String searchString = URLEncoder.encode(String.valueOf(globalViewModel.getEditTextSearch().getText()), "utf-8");

                    // The tab's stored JSON object keeps this search interface until the matching
                    // onTabbarMenu click puts the plain interface back.
                    if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
                        globalViewModel.getFragment1jsonObject().put("interface", globalViewModel.getFragment1SearchInterface() + "&search=" + searchString);
                        globalViewModel.getFragment1jsonObject().put("interface_parameter", globalViewModel.getFragment1SearchInterfaceParameter());


                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()), "main_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
                        globalViewModel.getFragment2jsonObject().put("interface", globalViewModel.getFragment2SearchInterface() + "&search=" + searchString);
                        globalViewModel.getFragment2jsonObject().put("interface_parameter", globalViewModel.getFragment2SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()), "t2_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
                        globalViewModel.getFragment3jsonObject().put("interface", globalViewModel.getFragment3SearchInterface() + "&search=" + searchString);
                        globalViewModel.getFragment3jsonObject().put("interface_parameter", globalViewModel.getFragment3SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()), "t3_root");
                    }
                    if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
                        globalViewModel.getFragment4jsonObject().put("interface", globalViewModel.getFragment4SearchInterface() + "&search=" + searchString);
                        globalViewModel.getFragment4jsonObject().put("interface_parameter", globalViewModel.getFragment4SearchInterfaceParameter());
                        globalMethods.showFragment(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()), "t4_root");
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Keeps the tabbar hidden after each search result is shown.
                globalViewModel.getTabbar().setVisibility(View.GONE);
            }
            // The reset icon follows any non-empty text, so one or two characters show it even
            // though no search ran.
            if (globalViewModel.getEditTextSearch().getText().length() != 0) {
                resetIcon.setVisibility(View.VISIBLE);
            } else {
                resetIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            //required but unused
        }
    }

    private class OnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Closes the keyboard only; the search itself already ran from the text watcher.
            globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
            if (globalViewModel.getShowTabbar()) {
                globalViewModel.getTabbar().setVisibility(View.VISIBLE);
            }
            // Returning true marks the editor action as handled.
            return true;
        }
    }

    /**
     * Clearing the text fires the watcher with length 0, which hides the reset icon without
     * starting a search.
     */
    public void onResetClick(View ignored) {
        globalViewModel.getEditTextSearch().setText("");
    }


    public void onCancelClick(View ignored) {

        //In the case that we are on fragmentCalendar we need to make the controllerDelegate work again.
        globalViewModel.setFragmentCalenderSearchActive(false);

        // Shows the tab's stored root fragment again, which is not the fragment built by the last
        // search, so the search results disappear.
        if (Objects.requireNonNull(globalViewModel.getCurrentFragment().getTag()).equals("main_root")) {
            globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t2_root")) {
            globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t3_root")) {
            globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
        }
        if (globalViewModel.getCurrentFragment().getTag().equals("t4_root")) {
            globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
        }

        // Runs after the fragment switch; its setText("") also fires the watcher, which only hides
        // the reset icon at length 0.
        hideSearchBarFunctions();
    }

    /**
     * Reverses onSearchbarClick; the tabbar returns only when the view model allows it.
     */
    private void hideSearchBarFunctions() {
        globalViewModel.getTextViewCancel().setVisibility(View.GONE);
        globalViewModel.getEditTextSearch().setText("");
        globalViewModel.getEditTextSearch().setVisibility(View.GONE);

        resetIcon.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchIcon.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMarginStart(0);
        searchIcon.setLayoutParams(layoutParams);
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);


        if (globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }
    }

    //Tabbar handling
    public void onTabbarMenu1Click(View ignored) throws JSONException {
        // Puts back the plain interface that a search overwrote, then stores the rebuilt fragment
        // so onCancelClick returns to this one.
        globalViewModel.getFragment1jsonObject().put("interface", globalViewModel.getFragment1Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment1(globalMethods.getFragmentForElement(globalViewModel.getFragment1jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment1(), "main_root");

    }

    public void onTabbarMenu2Click(View ignored) throws JSONException {
        // Same steps as the first tab, using the second tab's object, fragment and "t2_root" tag.
        globalViewModel.getFragment2jsonObject().put("interface", globalViewModel.getFragment2Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment2(globalMethods.getFragmentForElement(globalViewModel.getFragment2jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment2(), "t2_root");
    }

    public void onTabbarMenu3Click(View ignored) throws JSONException {
        // Same steps as the first tab, using the third tab's object, fragment and "t3_root" tag.
        globalViewModel.getFragment3jsonObject().put("interface", globalViewModel.getFragment3Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment3(globalMethods.getFragmentForElement(globalViewModel.getFragment3jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment3(), "t3_root");
    }

    public void onTabbarMenu4Click(View ignored) throws JSONException {
        // Same steps as the first tab, using the fourth tab's object, fragment and "t4_root" tag.
        globalViewModel.getFragment4jsonObject().put("interface", globalViewModel.getFragment4Interface());
        hideSearchBarFunctions();
        globalViewModel.setFragment4(globalMethods.getFragmentForElement(globalViewModel.getFragment4jsonObject()));
        globalMethods.showFragment(globalViewModel.getFragment4(), "t4_root");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        Log.i("REQUEST CODE", "onRequestPermissionsResult: " + requestCode);

        // Request code 1 is shared by the camera, location and download requests. Which action
        // resumes is chosen by the current fragment's class name. Only the first result is
        // checked.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                    ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).openCamera();
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentMap")) {
                    // The map's animate flag chooses between moving the camera to the user's
                    // position and only showing it.
                    if(((FragmentMap) globalViewModel.getCurrentFragment()).animate){
                        ((FragmentMap) globalViewModel.getCurrentFragment()).animateToOwnLocation();
                    }else{
                        ((FragmentMap) globalViewModel.getCurrentFragment()).showOwnLocation();
                    }
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                    // Resumes the list download with the view holder the view model stored before
                    // the permission request.
                    globalViewModel.getCurrentListAdapter().download(globalViewModel.getDownloadViewHolder());
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentStaggeredGrid")) {
                    globalViewModel.getCurrentStaggeredGridAdapter().download(globalViewModel.getDownloadCollectionViewHolder());
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentDetail")) {
                    // A detail screen resumes its download from the JSON object kept in the view
                    // model.
                    globalMethods.download(globalViewModel.getDownloadJSONObject());
                }


            } else if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentAdd2photo")) {
                // Permission was denied
                ((FragmentAdd2photo) globalViewModel.getCurrentFragment()).permissionDenied = true;
            }
        }
    }


}
