/*
 * Builds and drives the app's whole UI from two server-side configurations, using one
 * GlobalViewModel that holds the views, fragments and config state. readLayoutConfig loads the
 * layout config for an authcode from SharedPreferences or over HTTP, then readContentConfig loads
 * the content entries as a JSON array or, failing JSON, as XML converted by parseXML. setUpConfig
 * then styles toolbar and tabbar, applies translations and turns each content entry into tab
 * fragments through getFragmentForElement. showFragment and setCurrentFragmentToolbarTabbar switch
 * fragments and set toolbar and tabbar state from the back-stack tag. The rest handles clicks and
 * list actions, CSS-like styling, preference storage, and media downloads with unzip and delete.
 */
package com.drarorio.android.blu;

import android.app.DownloadManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance fetches GlobalViewModel from MainActivity's instance in a field initializer, so
 * MainActivity.getMainActivityInstance() must return a live activity before any GlobalMethods is
 * constructed; instances made from the same activity share one view model and so one config state.
 */
public class GlobalMethods {

    /**
     * Only the unzip error log uses this tag; the other log calls name their own tags inline.
     */
    private static final String TAG = GlobalMethods.class.getSimpleName();
    
    // Global ViewModel
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);

    /**
     * Returns an ID kept in the app's private files directory, so repeated calls return the same
     * string until app data is cleared. The method is static and synchronized so that two threads
     * cannot both find the file missing and write different UUIDs.
     */
    public synchronized static String id(Context context) {
        // The file name INSTALLATION is fixed; changing it would give every existing install a new
        // ID on its next call.
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        try {
            // Only the first call writes; every call, the first included, returns what is read
            // back from the file, so the result always comes from disk.
            if (!installation.exists())
                writeInstallationFile(installation);
            return readInstallationFile(installation);
        } catch (Exception e) {
            // IO failures are rethrown unchecked, so callers get a RuntimeException instead of
            // having to declare IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole file into a byte array sized by its length, cast to int, and decodes it with
     * the platform default charset, matching how writeInstallationFile encoded it.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a fresh random UUID string, 36 characters with dashes, as bytes in the default
     * charset; the file is created or truncated by FileOutputStream.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    // From here on the launch counter, downloads and favourites belong to this app
    private void setCurrentApp(String authcode) {
        // Later preference keys are built from this authcode; for authcode "abc" the downloads
        // live under "abc_storedDownloads" and the favourites under "abc_storedFavourites".
        globalViewModel.setCurrentAppAuthcode(authcode);
        // getJSONArrayFromPreferences returns an empty array when nothing is stored yet, so a new
        // app starts with no downloads rather than null.
        globalViewModel.setArrayOfDownloadedObjects(getJSONArrayFromPreferences(authcode + "_storedDownloads"));
        globalViewModel.setArrayOfFavouriteObjects(getJSONArrayFromPreferences(authcode + "_storedFavourites"));
    }

    /**
     * Loads the layout config for an authcode and then chains into readContentConfig. The layout
     * array is cached under "<authcode>_appLayoutConfig"; only its first object is used, and that
     * object's interface_data plus "&mode=json" becomes the content URL. The content config is
     * cached under "<authcode>_appContentConfig".
     */
    void readLayoutConfig(final String authcode) {
        // The app is current already before its configs arrive
        setCurrentApp(authcode);
        // Abspeichern im SharedPreferences, erst wenn keine Daten vorhanden sind, Daten laden
        JSONArray arrayLayout = getJSONArrayFromPreferences(authcode + "_appLayoutConfig");
        // The stored default is "[]", so length 0 means the layout was never fetched for this
        // authcode and a network request is needed; any cached array skips the request entirely.
        if (arrayLayout.length() == 0) {
            Log.i("APP LAYOUT CONFIG", "onItemClick: NOCH NICHT EINGELESEN");
            // AsyncHttpClient runs the request in the background and reports through the handler
            // below, so this method returns before the layout arrives.
            AsyncHttpClient client = new AsyncHttpClient();
            // The request asks the server's authenticate interface with the authcode appended as
            // it stands to the query string.
            client.get("https://www.platform.example/accounts/app-designer/appbase/?" + "interface=authenticate" + "&authcode=" + authcode, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseJSONArray) {
                    // The response is stored before the content step because readContentConfig
                    // reads the layout back from preferences rather than from this response.
                    Log.i("APP LAYOUT CONFIG", "onItemClick: JETZT EINGELESEN");
                    // speichern des JSONArrays, solange Authcode bereits in Preferences existiert wird kein neuer Call ausgeführt
                    storeJSONArrayToPreferences(authcode + "_appLayoutConfig", responseJSONArray);
                    try {
                        // getJSONObject(0) throws JSONException on an empty response array; it is
                        // caught below and only logged, so no content config is loaded in that
                        // case.
                        readContentConfig(responseJSONArray.getJSONObject(0).optString("interface_data") + "&mode=json", authcode + "_appContentConfig");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                    // A failed layout request is only logged; the app stays without new layout or
                    // content config.
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                }
            });
        } else {
            // Cached branch: the stored layout is reused and the content step starts at once,
            // without any network call for the layout.
            Log.i("APP LAYOUT CONFIG", "onItemClick: WAR SCHON EINGELESEN");
            try {
                readContentConfig(arrayLayout.getJSONObject(0).optString("interface_data") + "&mode=json", authcode + "_appContentConfig");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets tab visibility and search state, makes the app named by preferencesFolder current,
     * records which config is active, then sets up the UI from the cached content array or fetches
     * it. The layout array for the current authcode must already be in preferences, because its
     * first object is read unconditionally and an empty array throws JSONException to the caller.
     */
    void readContentConfig(final String interfaceString, final String preferencesFolder) throws JSONException {
        // Verstecken aller Tabbar-Menüs
        globalViewModel.getTabbarMenu1().setVisibility(View.GONE);
        // All four tab menus are hidden first so that only tabs present in the new content config
        // are shown again by setUpConfig.
        globalViewModel.getTabbarMenu2().setVisibility(View.GONE);
        globalViewModel.getTabbarMenu3().setVisibility(View.GONE);
        globalViewModel.getTabbarMenu4().setVisibility(View.GONE);

        // Search flags are cleared so that only the *_search entries of the new config turn them
        // back on.
        globalViewModel.setFragment1SearchActive(false);
        globalViewModel.setFragment2SearchActive(false);
        globalViewModel.setFragment3SearchActive(false);
        globalViewModel.setFragment4SearchActive(false);

        // The authcode is recovered by stripping the suffix, e.g. "abc_appContentConfig" becomes
        // "abc", so this method also works when called directly with a stored config name.
        setCurrentApp(preferencesFolder.replace("_appContentConfig", ""));

        // Speichern der aktuellen Config
        storeStringToPreferences("currentContentConfig", preferencesFolder);

        // The layout object is taken from preferences, not from a parameter, so the caller must
        // have stored it first, as readLayoutConfig does.
        globalViewModel.setJsonLayoutConfig(getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig").getJSONObject(0));

        // An empty array here means no content is cached; the network branch below then fills this
        // same view model field.
        globalViewModel.setJsonContentConfigArray(getJSONArrayFromPreferences(preferencesFolder));

        // A cached content array is used as is; the server is not asked again for this app once it
        // has been stored.
        if (globalViewModel.getJsonContentConfigArray().length() != 0) {
            setUpConfig();
        } else {
            // The same URL is fetched; the handler sorts the answer into a JSON array, non-JSON
            // text or a JSON error.
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(interfaceString, new JsonHttpResponseHandler() {
                // JsonHttpResponseHandler reports a body it cannot parse as JSON here, with the
                // raw text in notJson.
                @Override
                public void onFailure(int statusCode, Header[] headers, String notJson, Throwable throwable) {
                    // An answer that is no JSON array (the XML form) ends here, not after the parsed JSON
                    if (globalViewModel.getJsonContentConfigArray().length() == 0) {
                        // A fresh empty array is set so parseXML appends its converted elements to
                        // an empty list.
                        globalViewModel.setJsonContentConfigArray(new JSONArray());
                        // XML in JSON Parsen
                        parseXML(interfaceString, preferencesFolder);
                    }
                }

                // A JSON array answer is taken as the content config, cached under
                // preferencesFolder and applied at once.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseJSONArray) {
                    // Auslesen des JSONArrays
                    globalViewModel.setJsonContentConfigArray(responseJSONArray);
                    // speichern des JSONArrays, solange Authcode bereits in Preferences existiert wird kein neuer Call ausgeführt
                    storeJSONArrayToPreferences(preferencesFolder, globalViewModel.getJsonContentConfigArray());

                    setUpConfig();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                    // A JSON error body or failed request is only logged; the UI keeps the hidden
                    // tabs from the reset above.
                    Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                }
            });
        }
    }

    /**
     * Fetches interfaceString again as raw bytes and converts an XML listing into the content
     * array. Each <element> opens a new JSONObject, every other tag inside it except <structure>
     * becomes a key holding its text, and each </element> appends the object to the view model's
     * content array. For example
     * <structure><element><name>Home</name><type>configuration_main</type></element></structure>
     * yields [{"name":"Home","type":"configuration_main"}].
     */
    private void parseXML(final String interfaceString, final String preferencesFolder) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(interfaceString, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] rawData) {
                try {
                    // A new pull parser is created per response, so no parser state carries over
                    // between loads.
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

                    // The body is decoded as UTF-8 whatever the response headers say.
                    String result = new String(rawData, StandardCharsets.UTF_8);

                    parser.setInput(new StringReader(result));

                    int eventType = parser.getEventType();

                    // Holds the element being built; it is replaced at each <element> start tag
                    // and appended at its end tag.
                    JSONObject object = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name;
                        switch (eventType) {
                            // Start tags do the work: <element> starts a new object, <structure>
                            // is skipped as the wrapper, any other name is a field.
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("element")) {
                                    object = new JSONObject();
                                } else if (!name.equals("structure")) {
                                    // nextText reads the field's text and leaves the parser on
                                    // that field's end tag, so the next parser.next() skips past
                                    // it and the END_TAG branch below only sees closings reached
                                    // by next(), such as </element>.
                                    Objects.requireNonNull(object).put(name, parser.nextText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Only the closing of an element commits the object, so fields are
                                // collected fully before the entry is visible in the array.
                                if (name.equals("element")) {
                                    globalViewModel.getJsonContentConfigArray().put(object);
                                }
                                break;
                        }

                        // Advances to the next event; the loop ends at END_DOCUMENT.
                        eventType = parser.next();
                    }
                } catch (XmlPullParserException | JSONException | IOException e) {
                    // Parse errors are logged and the loop stops, but elements appended before the
                    // error stay in the array and are stored and applied below.
                    e.printStackTrace();
                }

                // speichern des JSONArrays, solange Authcode bereits in Preferences existiert wird kein neuer Call ausgeführt
                storeJSONArrayToPreferences(preferencesFolder, globalViewModel.getJsonContentConfigArray());

                // Runs after storing, so the converted XML is cached under preferencesFolder and
                // the next readContentConfig takes the cached branch.
                setUpConfig();
            }

            // A failed XML request leaves the content array empty and setUpConfig is not called.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] rawData, Throwable throwable) {
                // No-op.
            }
        });
    }

    /**
     * Linear scan that returns the first content entry whose "type" equals the argument, or null
     * when none matches; optString gives "" for a missing type, so asking for "" matches entries
     * without one.
     */
    private JSONObject getEntryWithTypeOfGlobalArrData(String type) {
        for (int index = 0; index < globalViewModel.getJsonContentConfigArray().length(); index++) {
            try {
                if (globalViewModel.getJsonContentConfigArray().getJSONObject(index).optString("type").equals(type)) {
                    return globalViewModel.getJsonContentConfigArray().getJSONObject(index);
                }
            } catch (JSONException e) {
                // An entry that is not a JSONObject is logged and skipped, and the scan goes on.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Applies the layout config to the toolbar, status bar, tabbar and CSS strings, applies
     * translations, and then walks every content entry to build tab fragments, option menus,
     * search, scanner and push settings. The order inside the loop matters: configuration_main
     * must come before the tab 1 search and option_right entries, because those read getFragment1
     * and getFragment1jsonObject.
     */
    private void setUpConfig() {
        // The logo is set first, from the same layout object used below.
        setHeaderLogo(globalViewModel.getToolbarLogo());
        // LAYOUT CONFIG

        // Toolbarfarbe ändern
        globalViewModel.getToolbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
        // The status bar takes the toolbar colour; Color.parseColor throws
        // IllegalArgumentException when header_background_color is missing or not a colour, so the
        // layout must carry it.
        MainActivity.getMainActivityInstance().getWindow().setStatusBarColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
        // "dark" sets the light-status-bar flag so icons are drawn dark; "light" resets the flags
        // to plain visible; any other value leaves the current flags unchanged.
        if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("dark")) {
            MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("light")) {
            MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Header item colour is optional; an empty value keeps the buttons' existing colours
        // instead of failing in parseColor.
        if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
            int header_item_color = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
            globalViewModel.getToolbarOptionMenuButton().setTextColor(header_item_color);
            globalViewModel.getToolbarBackButton().setTextColor(header_item_color);
            globalViewModel.getToolbarLoadApplistButton().setTextColor(header_item_color);
            globalViewModel.getToolbarReloadButton().setTextColor(header_item_color);
        }
        // item_color only affects the cancel text view.
        if (!globalViewModel.getJsonLayoutConfig().optString("item_color").equals("")) {
            globalViewModel.getTextViewCancel().setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
        }

        // Tabbarfarbe ändern
        globalViewModel.getTabbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_background_color")));

        // Spacers start hidden; the tab2, tab3 and tab4 cases below turn on the one in front of
        // them.
        globalViewModel.getSpaceTabbarMenu1().setVisibility(View.GONE);
        globalViewModel.getSpaceTabbarMenu2().setVisibility(View.GONE);
        globalViewModel.getSpaceTabbarMenu3().setVisibility(View.GONE);

        // Headline size defaults to 18; a configured value is reduced by 2, e.g. "20" gives 18.
        // Integer.valueOf throws NumberFormatException when the value is not a whole number.
        int sizeH1 = 18;
        if (!globalViewModel.getJsonLayoutConfig().optString("headline_font_size").equals("")) {
            sizeH1 = Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("headline_font_size")) - 2;
        }

        // Font names lose their extension so setCSS can rebuild the asset path, e.g.
        // "OpenSans.ttf" becomes "OpenSans".
        globalViewModel.setFontH1(globalViewModel.getJsonLayoutConfig().optString("headline_font").replace(".ttf", "").replace(".otf", ""));
        // Produces a string like "color:#333333;font-family:OpenSans;font-size:18px;" that setCSS
        // later splits on ";" and ":".
        globalViewModel.setCssH1StyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("headline_font_color") + ";" + "font-family:" + globalViewModel.getFontH1() + ";" + "font-size:" + sizeH1 + "px;");

        // Body size works like the headline: default 12, otherwise the configured value minus 2,
        // e.g. "14" gives 12.
        int sizeBody = 12;
        if (!globalViewModel.getJsonLayoutConfig().optString("copy_font_size").equals("")) {
            sizeBody = Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("copy_font_size")) - 2;
        }

        globalViewModel.setFontBody(globalViewModel.getJsonLayoutConfig().optString("copy_font").replace(".ttf", "").replace(".otf", ""));
        globalViewModel.setCssBodyStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("copy_font_color") + ";" + "font-family:" + globalViewModel.getFontBody() + ";" + "font-size:" + sizeBody + "px;");

        // The button string keeps the font name as given; button_font_size is appended as is
        // without a unit, and button_font_style is appended verbatim, so it must already be in
        // "key:value;" form to be read by setCSS.
        globalViewModel.setCssButtonStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("button_text_color") + ";" + "font-family:" + globalViewModel.getJsonLayoutConfig().optString("button_font") + ";");
        if (!globalViewModel.getJsonLayoutConfig().optString("button_font_size").equals("")) {
            globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + "font-size:" + globalViewModel.getJsonLayoutConfig().optString("button_font_size") + ";");
        }
        if (!globalViewModel.getJsonLayoutConfig().optString("button_font_style").equals("")) {
            globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + globalViewModel.getJsonLayoutConfig().optString("button_font_style"));
        }

        // Translations come from a content entry of type "translation" whose content holds one
        // "name|language|text" per line.
        JSONObject jsonObjectTranslation = getEntryWithTypeOfGlobalArrData("translation");
        if (jsonObjectTranslation != null) {
            // Debug output of the translation entry and the device language.
            System.out.println("jsonObjectTranslation: " + jsonObjectTranslation);
            System.out.println("Locale.getDefault().getLanguage(): " + Locale.getDefault().getLanguage());
            if (Objects.requireNonNull(jsonObjectTranslation).optString("content") != null) {
                // Splits on runs of CR and LF, so Windows line ends and blank lines produce no
                // empty lines.
                String[] arrLines = jsonObjectTranslation.optString("content").split("[\\r\\n]+"); // arrLines laufen lassen
                // Maps original names to translated names for the device language only.
                HashMap mapTranslation = new HashMap();
                for (String string : arrLines) {
                    System.out.println("arrLines: " + string);
                    // Splits on a literal pipe, e.g. "Home|de|Startseite" gives ["Home", "de",
                    // "Startseite"].
                    String[] arrLine = string.split("\\|");
                    // A line without name, language and text translates nothing.
                    if (arrLine.length < 3) {
                        continue;
                    }
                    System.out.println("0: " + arrLine[0] + " 1: " + arrLine[1] + " 2: " + arrLine[2]);
                    // Only lines for the device language, such as "de" or "en", are kept; a later
                    // line with the same name overwrites an earlier one.
                    if (arrLine[1].equals(Locale.getDefault().getLanguage())) {
                        mapTranslation.put(arrLine[0], arrLine[2]);
                    }
                }
                System.out.println("mapTranslation: " + mapTranslation);
                // Every content entry whose name has a translation is renamed in place; this runs
                // before the tab loop below, so tab labels show translated names.
                for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                    try {
                        JSONObject jsonTranslation = globalViewModel.getJsonContentConfigArray().getJSONObject(i);
                        if (mapTranslation.get(jsonTranslation.optString("name")) != null) {
                            System.out.println("mapTranslation---: " + mapTranslation.get(jsonTranslation.optString("name")));
                            jsonTranslation.put("name", mapTranslation.get(jsonTranslation.optString("name")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // CONTENT CONFIG
        // SETUP FÜR TOOLBAR UND TABBAR
        for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
            try {
                // GET CORRECT ICON
                String icon = "";
                // 0 means no icon resource was found; the tab and option cases below test against
                // it.
                int iconId = 0;
                // tabbar_icon takes precedence over icon; if both are empty, no icon is looked up.
                if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon").equals("")) {
                    icon = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon");
                } else if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("")) {
                    icon = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon");
                }
                if (!icon.equals("")) {
                    String identifier = "";
                    // The prefix picks the icon font asset, and the font is kept in the view model
                    // where the tab cases below read it; an entry without an icon leaves the
                    // previous entry's font in place.
                    if (icon.startsWith("fa-")) {
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf"));
                    } else if (icon.startsWith("et-")) {
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf"));
                    } else if (icon.startsWith("gi-")) {
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf"));
                    } else {
                        globalViewModel.setFont(Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf"));
                        // Icons without a known prefix are themify icons, whose string resources
                        // are prefixed "ti_".
                        identifier = "ti_";
                    }
                    // The resource name is the icon with dashes turned into underscores, e.g.
                    // "fa-home" looks up "fa_home" and "home" looks up "ti_home"; getIdentifier
                    // returns 0 when no such string exists.
                    iconId = MainActivity.getMainActivityInstance().getResources().getIdentifier(identifier + icon.replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
                }

                // An unresolved icon falls back to the themify logo, except for "none", which
                // keeps iconId at 0 unless a matching resource exists.
                if (iconId == 0 && !icon.equals("none")) {
                    iconId = MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName());
                }
                // GET CORRECT ICON END

                // header option menu
                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_main_option") || globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_option")) { // THEMIFY LOGO IST ALS DEFAULT SETZEN
                    // The themify logo id marks "no real icon", so option menus show ti_menu
                    // instead; the chosen font and icon are saved so
                    // setCurrentFragmentToolbarTabbar can restore them when main_root is shown.
                    if (iconId != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFont());
                        globalViewModel.getToolbarOptionMenuButton().setText(iconId);

                        globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
                        globalViewModel.setToolbarIconID(iconId);
                    } else {
                        globalViewModel.getToolbarOptionMenuButton().setText(R.string.ti_menu);

                        globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
                        globalViewModel.setToolbarIconID(R.string.ti_menu);
                    }
                    // The option menu button is made visible as soon as an option entry exists.
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    // nextviewtype is forced to "list" so getFragmentForElement builds a
                    // FragmentList, which the cast in the loop below relies on; the entry in the
                    // content array is changed in place.
                    globalViewModel.getJsonContentConfigArray().getJSONObject(i).put("nextviewtype", "list");

                    // The option menu fragment is built once here and filled with its children
                    // below.
                    globalViewModel.setFragmentOptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));

                    // Entries whose parent_id is "mo" or "main_option" become the option menu's
                    // items, in content array order.
                    for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("parent_id").equals("mo") || globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("parent_id").equals("main_option")) {
                            ((FragmentList)globalViewModel.getFragmentOptionMenu()).addItem(globalViewModel.getJsonContentConfigArray().getJSONObject(j));
                        }
                    }
                }

                // Dispatches on the entry type; types not listed here only take part through the
                // option menu check above or through lookups elsewhere.
                switch (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type")) {
                    case "configuration_main":
                        // Tab 1 gets its interface, JSON and fragment, and is shown at once under
                        // the tag main_root.
                        globalViewModel.setFragment1Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment1jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment1(getFragmentForElement(globalViewModel.getFragment1jsonObject()));
                        // Showing tab 1 here also runs setCurrentFragmentToolbarTabbar, before
                        // later entries have added search or option settings.
                        showFragment(globalViewModel.getFragment1(), "main_root"); /* HIER IST ALLES JSCHON SETUP, ALSO MUSS NUN FRAGMENTMAIN ANGEZEIGT WERDEN */

                        // With an icon, tab 1's menu is filled, but the tabbar itself stays hidden
                        // and showTabbar false until a configuration_tab2 entry turns it on.
                        if (iconId != 0) {
                            globalViewModel.getTabbar().setVisibility(View.GONE);
                            globalViewModel.setShowTabbar(false);
                            globalViewModel.getTabbarMenu1().setVisibility(View.VISIBLE);
                            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTypeface(globalViewModel.getFont());
                            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setText(iconId);
                            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setText(globalViewModel.getFragment1jsonObject().optString("name"));
                        }
                        // The main entry doubles as tab 1's option object.
                        globalViewModel.setFragment1jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));

                        break;
                    case "configuration_main_search":
                        // Enables the search bar for tab 1; setCurrentFragmentToolbarTabbar reads
                        // these fields when main_root is shown.
                        globalViewModel.setFragment1SearchActive(true);
                        globalViewModel.setFragment1SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment1SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        // With a filter_reference_id, the filter button gets a title, CSS and the
                        // fragment of the first entry whose id matches; if none matches, the
                        // filter fragment is not set.
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
                            globalViewModel.setFragment1FilterButtonActive(true);
                            globalViewModel.setFragment1SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));
                            globalViewModel.setFragment1SearchFilterButtonCSS(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_css"));
                            for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
                                    globalViewModel.setFragmentFilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                                    break;
                                }
                            }
                        }
                        // Reapplies toolbar state for main_root so the search bar appears; this
                        // needs getFragment1 to be set by an earlier configuration_main entry.
                        setCurrentFragmentToolbarTabbar(globalViewModel.getFragment1(), "main_root");
                        break;
                    case "configuration_tab1_data_empty":
                        // Marks tab 1 as having a placeholder for empty data;
                        // setCurrentFragmentToolbarTabbar puts this entry into an empty
                        // FragmentList.
                        globalViewModel.setFragment1DataEmpty();
                        globalViewModel.setFragment1EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab1_data_empty"));
                        break;
                    case "configuration_tab1_option_right":
                        // Records the id of the right-hand header button in tab 1's JSON; because
                        // the tab 1 fragment already exists, its arguments bundle is updated as
                        // well.
                        JSONObject fragment1JsonObjectTab1OptionRight = globalViewModel.getFragment1jsonObject();
                        fragment1JsonObjectTab1OptionRight.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment1jsonObject(fragment1JsonObjectTab1OptionRight);
                        globalViewModel.getFragment1().getArguments().putString("header_textbutton_right", fragment1JsonObjectTab1OptionRight.optString("header_textbutton_right"));
                        break;
                    case "configuration_tab2":
                        // Tab 2 gets its interface, JSON and fragment; it is not shown until its
                        // tab listener runs.
                        globalViewModel.setFragment2Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment2jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment2(getFragmentForElement(globalViewModel.getFragment2jsonObject()));

                        // Wenn bei tab 1 hideTabbar nicht gesetzt ist, dann zeige die tabbar an
                        if (!globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                            // The tabbar becomes visible unless tab 1's configuration asks for
                            // hideTabbar.
                            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
                        }
                        // showTabbar stays true even when hideTabbar kept it hidden, so later
                        // navigations show the tabbar again.
                        globalViewModel.setShowTabbar(true);
                        globalViewModel.getTabbarMenu2().setVisibility(View.VISIBLE);
                        ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setText(iconId);
                        ((TextView)globalViewModel.getTabbarMenu2().getChildAt(1)).setText(globalViewModel.getFragment2jsonObject().optString("name"));

                        // Wenn bei tab 1 das Text Feld vorhanden und nicht leer ist, dann zeige auch das Spaceelement an
                        if (!((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).getText().equals("")) {
                            // The spacer before tab 2 appears only when tab 1 has icon text; the
                            // weight sum becomes 4, then 6 with tab 3 and 8 with tab 4.
                            globalViewModel.getSpaceTabbarMenu1().setVisibility(View.VISIBLE);
                            globalViewModel.getTabbar().setWeightSum(4);
                        }
                        break;
                    case "configuration_tab2_search":
                        // Same search and filter setup as tab 1, but the filter fragment goes to
                        // setFragment2FilterButton.
                        globalViewModel.setFragment2SearchActive(true);
                        globalViewModel.setFragment2SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment2SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
                            globalViewModel.setFragment2FilterButtonActive(true);
                            globalViewModel.setFragment2SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));
                            globalViewModel.setFragment2SearchFilterButtonCSS(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_css"));
                            for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
                                    globalViewModel.setFragment2FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                                    break;
                                }
                            }
                        }
                        break;
                    case "configuration_tab2_data_empty":
                        // Tab 2 empty-data placeholder, used when t2_root is shown.
                        globalViewModel.setFragment2DataEmpty();
                        globalViewModel.setFragment2EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab2_data_empty"));
                        break;
                    case "configuration_tab2_option_right":
                        // Stores the right-hand header button id in tab 2's JSON only.
                        JSONObject fragment2JsonObjectTab2OptionRight = globalViewModel.getFragment2jsonObject();
                        fragment2JsonObjectTab2OptionRight.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment2jsonObject(fragment2JsonObjectTab2OptionRight);
                        break;
                    case "configuration_tab2_option":
                        // Option icon for tab 2: a real icon keeps its font and id; the themify
                        // logo is replaced by ti_menu, and no font is saved in that case.
                        if (iconId != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar2IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar2IconID(iconId);
                        } else {
                            globalViewModel.setToolbar2IconID(R.string.ti_menu);
                        }
                        // Flags tab 2 as having an option menu, which t2_root reads before showing
                        // the option button.
                        globalViewModel.setFragment2Option();
                        globalViewModel.setFragment2OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));

                        globalViewModel.setFragment2jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_tab3":
                        // Tab 3 is set up like tab 2, with its own menu, icon, label and spacer.
                        globalViewModel.setFragment3Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment3jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment3(getFragmentForElement(globalViewModel.getFragment3jsonObject()));

                        globalViewModel.getTabbarMenu3().setVisibility(View.VISIBLE);
                        ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setText(iconId);
                        ((TextView)globalViewModel.getTabbarMenu3().getChildAt(1)).setText(globalViewModel.getFragment3jsonObject().optString("name"));

                        // Spaceelement vor Tab 3 anzeigen
                        globalViewModel.getSpaceTabbarMenu2().setVisibility(View.VISIBLE);
                        // Widens the tabbar weight sum to 6 for the added spacer and tab.
                        globalViewModel.getTabbar().setWeightSum(6);
                        break;
                    case "configuration_tab3_search":
                        // Search and filter setup for tab 3.
                        globalViewModel.setFragment3SearchActive(true);
                        globalViewModel.setFragment3SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment3SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
                            globalViewModel.setFragment3FilterButtonActive(true);
                            globalViewModel.setFragment3SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));
                            globalViewModel.setFragment3SearchFilterButtonCSS(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_css"));
                            for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
                                    globalViewModel.setFragment3FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                                    break;
                                }
                            }
                        }
                        break;
                    case "configuration_tab3_data_empty":
                        // Tab 3 empty-data placeholder.
                        globalViewModel.setFragment3DataEmpty();
                        globalViewModel.setFragment3EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab3_data_empty"));
                        break;
                    case "configuration_tab3_option_right":
                        // Right-hand header button id for tab 3's JSON.
                        JSONObject fragment3JsonObjectTab3OptionRight = globalViewModel.getFragment3jsonObject();
                        fragment3JsonObjectTab3OptionRight.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment3jsonObject(fragment3JsonObjectTab3OptionRight);
                        break;
                    case "configuration_tab3_option":
                        // Option icon for tab 3, with the same fallback to ti_menu.
                        if (iconId != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar3IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar3IconID(iconId);
                        } else {
                            globalViewModel.setToolbar3IconID(R.string.ti_menu);
                        }
                        globalViewModel.setFragment3Option();
                        globalViewModel.setFragment3OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));

                        globalViewModel.setFragment3jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_tab4":
                        // Tab 4 is set up like tabs 2 and 3.
                        globalViewModel.setFragment4Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment4jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setFragment4(getFragmentForElement(globalViewModel.getFragment4jsonObject()));

                        globalViewModel.getTabbarMenu4().setVisibility(View.VISIBLE);
                        ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setTypeface(globalViewModel.getFont());
                        ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setText(iconId);
                        ((TextView)globalViewModel.getTabbarMenu4().getChildAt(1)).setText(globalViewModel.getFragment4jsonObject().optString("name"));

                        // Spaceelement vor Tab 4 anzeigen
                        globalViewModel.getSpaceTabbarMenu3().setVisibility(View.VISIBLE);
                        // Weight sum 8 for the fourth tab and its spacer.
                        globalViewModel.getTabbar().setWeightSum(8);
                        break;
                    case "configuration_tab4_search":
                        // Search and filter setup for tab 4.
                        globalViewModel.setFragment4SearchActive(true);
                        globalViewModel.setFragment4SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
                        globalViewModel.setFragment4SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
                            globalViewModel.setFragment4FilterButtonActive(true);
                            globalViewModel.setFragment4SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));
                            globalViewModel.setFragment4SearchFilterButtonCSS(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_css"));
                            for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
                                if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
                                    globalViewModel.setFragment4FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
                                    break;
                                }
                            }
                        }
                        break;
                    case "configuration_tab4_data_empty":
                        // Tab 4 empty-data placeholder.
                        globalViewModel.setFragment4DataEmpty();
                        globalViewModel.setFragment4EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab4_data_empty"));
                        break;
                    case "configuration_tab4_option_right":
                        // Right-hand header button id for tab 4's JSON.
                        JSONObject fragment4JsonObjectTab4OptionRight = globalViewModel.getFragment4jsonObject();
                        fragment4JsonObjectTab4OptionRight.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
                        globalViewModel.setFragment4jsonObject(fragment4JsonObjectTab4OptionRight);
                        break;
                    case "configuration_tab4_option":
                        // Option icon for tab 4, with the same fallback to ti_menu.
                        if (iconId != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
                            globalViewModel.setFontToolbar4IconID(globalViewModel.getFont());
                            globalViewModel.setToolbar4IconID(iconId);
                        } else {
                            globalViewModel.setToolbar4IconID(R.string.ti_menu);
                        }
                        globalViewModel.setFragment4Option();
                        globalViewModel.setFragment4OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));

                        globalViewModel.setFragment4jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                    case "configuration_scanner":
                        // getString throws JSONException when the scanner entry has no interface;
                        // the catch below then skips only this entry.
                        globalViewModel.setScannerjsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        globalViewModel.setScannerInterface(globalViewModel.getScannerjsonObject().getString("interface"));
                        break;
                    case "configuration_push":
                        // Push entries are collected in the view model's template array, one per
                        // configuration_push entry.
                        addConfigurationToPushTemplateArray(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
                        break;
                }
            } catch (JSONException e) {
                // A JSON error ends work on the current entry only; the loop continues with the
                // next one.
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the header_logo URL into the view with the shared image loader, then sets crop,
     * padding and gravity from display width and header_logo_position.
     */
    public void setHeaderLogo(ImageView headerLogo) {
        globalViewModel.getImageLoader().displayImage(globalViewModel.getJsonLayoutConfig().optString("header_logo"), headerLogo, globalViewModel.getDisplayImageOptions());

        headerLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The base padding adds 45 at the bottom; the width checks below may replace it.
        headerLogo.setPadding(0, 0, 0, 45);

        // Fresh wrap-content params, so a previous gravity is not kept when the position value
        // changes.
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);


        // Width 480 or less gets padding right 90 and bottom 5; width 481 to 720 gets right 120
        // and bottom 25; wider screens keep bottom 45 only.
        if (globalViewModel.getDisplayWidth() <= 480) {
            headerLogo.setPadding(0, 0, 90, 5);
        } else if (globalViewModel.getDisplayWidth() <= 720) {
            headerLogo.setPadding(0, 0, 120, 25);
        }

        // "center" centres horizontally and "right" aligns to the end; other values leave the
        // default gravity of the new params.
        if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("center")) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("right")) {
            lp.gravity = Gravity.END;
            // Right alignment drops the right padding but keeps the bottom padding chosen above.
            headerLogo.setPadding(0, 0, 0, headerLogo.getPaddingBottom());
        }
        headerLogo.setLayoutParams(lp);
    }

    /**
     * Appends the entry to the shared push template array; nothing is removed or de-duplicated
     * here.
     */
    private void addConfigurationToPushTemplateArray(JSONObject json) {
        globalViewModel.getArrayOfPushTemplates().put(json);
    }

    /*HIER WERDEN DIE FRAGMENTE MIT DATEN GEFÜLLT*/
    Fragment getFragmentForElement(JSONObject _jsonElement) throws JSONException {
        // Maps a content entry to a fragment chosen by its nextviewtype and passes the entry's
        // fields as arguments. For most types the interface URL goes into the bundle; detail views
        // may instead hold the JSON directly. Unknown types are loaded by class name through
        // reflection; a missing class yields a FragmentDetail with a notice. The result can be
        // null when reflection fails to instantiate the class.
        Log.i("_jsonElement", "getFragmentForElement: " + _jsonElement);

        // A fragment object is created that is used later in the function to extract details from the json object
        Fragment fragment = null;
        // a bundle object is created that stores the arguments
        Bundle bundle = new Bundle();

        // Every fragment gets these five arguments; optString puts "" for missing keys.
        bundle.putString("id", _jsonElement.optString("id"));
        bundle.putString("parent_id", _jsonElement.optString("parent_id"));
        bundle.putString("header_title", _jsonElement.optString("header_title"));
        bundle.putString("header_textbutton_right", _jsonElement.optString("header_textbutton_right"));
        bundle.putString("interface_parameter", _jsonElement.optString("interface_parameter"));

        // the reflection API could be used instead of this case-where-queries
        switch (_jsonElement.optString("nextviewtype")) {
            case "list":
                fragment = new FragmentList();
                // List interfaces get the device language appended, e.g. "...?x=1" becomes
                // "...?x=1&cbl=de".
                bundle.putString("interface", _jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                break;
            case "detail":
                fragment = new FragmentDetail();

                bundle.putString("nextviewtype_configuration", _jsonElement.optString("nextviewtype_configuration"));

                // A detail view loads from its interface only when it has no inline content, has
                // an interface and is not a webapp; otherwise the fragment receives the whole JSON
                // entry.
                if (_jsonElement.optString("content").equals("") && !_jsonElement.optString("interface").equals("") && !_jsonElement.optString("webviewmode").equals("webapp")) {
                    bundle.putString("interface", _jsonElement.optString("interface"));
                } else {
                    ((FragmentDetail) fragment).jsonContentObject = _jsonElement;
                }
                break;
            case "collection":
                // Collection views use the staggered grid and take the interface unchanged.
                fragment = new FragmentStaggeredGrid();
                bundle.putString("interface", _jsonElement.optString("interface"));
                break;
            case "map":
                fragment = new FragmentMap();
                bundle.putString("interface", _jsonElement.optString("interface"));
                break;
            case "downloadlist":
                // Download lists reuse FragmentList with the language parameter.
                fragment = new FragmentList(); // gleiche Klasse wie "list", da die Downloads im List Format angezeigt werden
                bundle.putString("interface", _jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                break;
            case "downloadcollection":
                fragment = new FragmentStaggeredGrid(); // gleiche Klasse wie "collection", da die Downloads im Collection Format angezeigt werden
                bundle.putString("interface", _jsonElement.optString("interface"));
                break;
            case "CBEntryView":
                fragment = new FragmentEntryView();
                // The entry view receives its picture fields instead of an interface.
                bundle.putString("picture", _jsonElement.optString("picture"));
                bundle.putString("picture_primary", _jsonElement.optString("picture_primary"));
                break;
            case "CBListView":
                fragment = new FragmentList();
                bundle.putString("interface", _jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                break;
            case "CBFavouriteListView":
                fragment = new FragmentList();
                // This view lists the downloaded objects, not the favourites; an empty list shows
                // one placeholder item instead.
                if (globalViewModel.getArrayOfDownloadedObjects().length() == 0) {
                    JSONObject noDownloads = new JSONObject();
                    try {
                        noDownloads.put("name", "Keine Downloads vorhanden");
                        noDownloads.put("subtitle", "Sie haben noch kein Medium heruntergeladen.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((FragmentList) fragment).addItem(noDownloads);
                } else {
                    for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
                        JSONObject favoriteObject = globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i);
                        try {
                            // Each downloaded object is tagged type "favourite" in place, so the
                            // change also shows in the view model's download array.
                            favoriteObject.put("type", "favourite");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((FragmentList) fragment).addItem(favoriteObject);
                    }
                }
                bundle.putString("interface", _jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                break;
            case "CBFavouriteDetailListView":
                fragment = new FragmentList();
                // Lists the favourite objects, tagged "favouriteDetail", or a placeholder when
                // there are none; unlike the other list types it gets no interface argument.
                if (globalViewModel.getArrayOfFavouriteObjects().length() == 0) {
                    JSONObject noFavourites = new JSONObject();
                    try {
                        noFavourites.put("name", "Keine Favoriten vorhanden");
                        noFavourites.put("subtitle", "Sie haben noch keinen Inhalt als Favorit markiert.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((FragmentList) fragment).addItem(noFavourites);
                } else {
                    for (int j = 0; j < globalViewModel.getArrayOfFavouriteObjects().length(); j++) {
                        JSONObject favoriteObject = globalViewModel.getArrayOfFavouriteObjects().getJSONObject(j);
                        try {
                            favoriteObject.put("type", "favouriteDetail");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((FragmentList) fragment).addItem(favoriteObject);
                    }
                }
                break;
            case "CBDetailView":
                fragment = new FragmentDetail();

                bundle.putString("nextviewtype_configuration", _jsonElement.optString("nextviewtype_configuration"));

                // Same rule as "detail": inline content or webapp mode hands the JSON to the
                // fragment instead of an interface URL.
                if (_jsonElement.optString("content").equals("") && !_jsonElement.optString("interface").equals("") && !_jsonElement.optString("webviewmode").equals("webapp")) {
                    bundle.putString("interface", _jsonElement.optString("interface"));
                } else {
                    ((FragmentDetail) fragment).jsonContentObject = _jsonElement;
                }
                break;
            case "CBMapView":
                fragment = new FragmentMap();
                bundle.putString("interface", _jsonElement.optString("interface"));
                break;
            case "CBCollectionView":
                fragment = new FragmentStaggeredGrid();
                bundle.putString("interface", _jsonElement.optString("interface"));
                break;
            case "CBMediaListView":
                fragment = new FragmentList(); // gleiche Klasse wie "list", da dieser View im List Format angezeigt wird
                bundle.putString("interface", _jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
                break;
            case "CBCalendarView":
                // The calendar also receives its CSS and weekday settings.
                fragment = new FragmentCalendar();
                bundle.putString("interface", _jsonElement.optString("interface"));
                bundle.putString("css", _jsonElement.optString("css"));
                bundle.putString("weekdays", _jsonElement.optString("weekdays"));
                break;
            case "add2photo":
                fragment = new FragmentAdd2photo();
                bundle.putString("interface", _jsonElement.optString("interface"));
                // add2photo receives its scale setting with the interface.
                bundle.putString("scale", _jsonElement.optString("scale"));
                break;
            default: // everything else like downloads
                try {
                    // Other types are instantiated by name under the application's package name,
                    // e.g. nextviewtype "FragmentDownload" loads "<package>.FragmentDownload"; the
                    // class needs a public no-argument constructor.
                    fragment = (Fragment) Class.forName(MainActivity.getMainActivityInstance().getPackageName() + "." + _jsonElement.optString("nextviewtype")).newInstance();
                    bundle.putString("interface", _jsonElement.optString("interface"));

                    // Reflected fragments also get download_name and download_type.
                    bundle.putString("download_name", _jsonElement.optString("download_name"));
                    bundle.putString("download_type", _jsonElement.optString("download_type"));
                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                    // When the class exists but cannot be instantiated, the method returns null
                    // and the caller receives no fragment.
                    return null;
                } catch (ClassNotFoundException e) {
                    // unbekannter Inhaltstyp wird als Detailansicht mit Hinweistext angezeigt
                    fragment = new FragmentDetail();
                    ((FragmentDetail) fragment).jsonContentObject = _jsonElement;
                    ((FragmentDetail) fragment).jsonContentObject.put("content", "Der Inhaltstyp " + _jsonElement.optString("nextviewtype") + " ist nicht definiert");
                    return fragment;
                }
                break;
        }
        // setArguments must come before the fragment is attached; showFragment commits it
        // afterwards.
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Swaps the given fragment into content_frame, pushes it onto the back stack under the tag,
     * and updates toolbar and tabbar for that tag. The tag is also the back-stack entry name,
     * which getParentParentID reads to find the current section.
     */
    void showFragment(final Fragment _fragment, final String _tag_current_fragment) {
        // The progress bar is switched on through the UI thread, so this also works when called
        // from a background callback.
        MainActivity.getMainActivityInstance().runOnUiThread(new Runnable() {
            public void run() {
                globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
            }
        });

        // Replace removes the fragment currently in content_frame from the view before adding the
        // new one.
        FragmentTransaction transaction = MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, _fragment, _tag_current_fragment);
        // Back-stack names are the section tags; without them getParentParentID could not find the
        // section of later fragments.
        transaction.addToBackStack(_tag_current_fragment);
        // commit is asynchronous; the toolbar update below runs before the transaction is carried
        // out.
        transaction.commit();

        // Toolbar and tabbar state follows the tag just pushed.
        setCurrentFragmentToolbarTabbar(_fragment, _tag_current_fragment);
    }

    /**
     * Resets toolbar, search bar and tabbar to a base state and then enables the parts the tag
     * calls for. Tags are the section names: applist, mo, main, main_root, t2/tab2/t2_root and the
     * same for tabs 3 and 4. Any other tag is resolved to the nearest section on the back stack
     * and handled by one recursive call.
     */
    void setCurrentFragmentToolbarTabbar(Fragment _currentFragment, String _tag_current_fragment) {
        // The current fragment is recorded first, because the root cases and later list clicks
        // read it.
        globalViewModel.setCurrentFragment(_currentFragment);

        // Fullscreen buttons, fullscreen flag and all toolbar buttons are cleared so each tag
        // starts from the same base.
        globalViewModel.getFullscreenOptionMenuButton().setVisibility(View.GONE);
        globalViewModel.getFullscreenReloadButton().setVisibility(View.GONE);
        MainActivity.getMainActivityInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        globalViewModel.getToolbar().setVisibility(View.VISIBLE);
        globalViewModel.getToolbarOptionMenuButton().setVisibility(View.GONE);
        globalViewModel.getToolbarReloadButton().setVisibility(View.GONE);
        globalViewModel.getToolbarBackButton().setVisibility(View.GONE);
        globalViewModel.getToolbarLoadApplistButton().setVisibility(View.GONE);
        globalViewModel.getSearchbar().setVisibility(View.GONE);
        // Search bar weight 3 is the base; setFilterButton shrinks it to 2 to make room for the
        // filter button.
        globalViewModel.getRelativeLayoutSearchbar().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
        globalViewModel.getFilterButton().setVisibility(View.GONE);
        // The tabbar returns unless no tab 2 configured it; some tags hide it again below.
        if (globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }

        // Alle Tabbar-Einträge zunächst in der normalen Farbe
        if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color").equals("")) {
            // All eight tab texts get the normal colour so only the selected tab is highlighted
            // afterwards.
            int tabbarNormalColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color"));
            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(tabbarNormalColor);
            ((TextView)globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(tabbarNormalColor);
        } else {
            // Without a layout config or a configured colour, the tabbar text colour resource is
            // used.
            int tabbarTextColor = ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null);
            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(tabbarTextColor);
            ((TextView)globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(tabbarTextColor);
        }

        // The tag picks which buttons show and which tab gets the selected colour.
        switch (_tag_current_fragment) {
            case "applist":
                // The app list offers reload and hides the tabbar.
                globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
                globalViewModel.getTabbar().setVisibility(View.GONE);
                break;
            case "mo":
                // Inside the main option section the back button is shown, and the app list button
                // only when the authcode is "-1".
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                // Wenn die App nicht über den Applisteneintrag geladen wird
                if (globalViewModel.getAuthcode().equals("-1")) {
                    globalViewModel.getToolbarLoadApplistButton().setVisibility(View.VISIBLE);
                }

                ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                // Wenn jsonObjectCurrentFragment->nextviewtype_configuration:hideHeader, dann erstelle einen Fullscreen
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    // hideHeader in tab 1's configuration turns on the window's fullscreen flag.
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                // Wenn jsonObjectCurrentFragment->nextviewtype_configuration:hideTabbar, dann verstecke die Tabbar
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "main":
                // Pages below tab 1 show the back button and highlight tab 1.
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "main_root":
                // The reload button on tab 1's root only appears when the authcode is "-1".
                if (globalViewModel.getAuthcode().equals("-1")) {
                    globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
                }
                // Search and filter appear only if setUpConfig found a tab 1 search entry.
                if (globalViewModel.getFragment1SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                    if (globalViewModel.getFragment1FilterButtonActive()) {
                        setFilterButton(globalViewModel.getFragment1SearchFilterButtonTitle());
                    }
                }
                // leere Liste mit dem Platzhalter-Eintrag füllen
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment1DataEmpty() && ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                    ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment1EmptyJsonObject());
                }
                // Tab 1's root shows the option button with the icon and font saved by
                // setUpConfig, if one was saved.
                globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                if (globalViewModel.getToolbarIconID() != 0) {
                    globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbarIconID());
                    globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbarIconID());
                }
                // Highlighting waits for a loaded layout config, since tab 1 can be shown before
                // it exists.
                if (globalViewModel.getJsonLayoutConfig() != null) {
                    ((TextView)globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                    ((TextView)globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                }
                // hideHeader on tab 1's root also hides the toolbar and may show the fullscreen
                // reload button for authcode "-1".
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
                    MainActivity.getMainActivityInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    globalViewModel.getToolbar().setVisibility(View.GONE);
                    if (globalViewModel.getAuthcode().equals("-1")) {
                        globalViewModel.getFullscreenReloadButton().setVisibility(View.VISIBLE);
                    }
                    // The fullscreen buttons take viewstyle_header_item_color when the entry sets
                    // one.
                    if (!globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color").equals("")) {
                        int header_item_color = Color.parseColor(globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color"));
                        globalViewModel.getFullscreenOptionMenuButton().setTextColor(header_item_color);
                        globalViewModel.getFullscreenReloadButton().setTextColor(header_item_color);
                    }
                }
                if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
                    globalViewModel.getTabbar().setVisibility(View.GONE);
                }
                break;
            case "t2_root":
                // Tab 2's root mirrors tab 1's: search and filter, empty placeholder, option
                // button and highlight.
                if (globalViewModel.getFragment2SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                    if (globalViewModel.getFragment2FilterButtonActive()) {
                        setFilterButton(globalViewModel.getFragment2SearchFilterButtonTitle());
                    }
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment2DataEmpty() && ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                    ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment2EmptyJsonObject());
                }
                // The option button appears only when tab 2 has a configuration_tab2_option entry.
                if (globalViewModel.getFragment2Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar2IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar2IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar2IconID());
                    }
                }
                ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t2":
            case "tab2":
                // Pages below tab 2 show the back button and highlight tab 2.
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView)globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t3_root":
                // Tab 3's root works like tab 2's.
                if (globalViewModel.getFragment3SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                    if (globalViewModel.getFragment3FilterButtonActive()) {
                        setFilterButton(globalViewModel.getFragment3SearchFilterButtonTitle());
                    }
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment3DataEmpty() && ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                    ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment3EmptyJsonObject());
                }
                if (globalViewModel.getFragment3Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar3IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar3IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar3IconID());
                    }
                }
                ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t3":
            case "tab3":
                // Pages below tab 3.
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView)globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t4_root":
                // Tab 4's root works like tab 2's.
                if (globalViewModel.getFragment4SearchActive()) {
                    globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
                    if (globalViewModel.getFragment4FilterButtonActive()) {
                        setFilterButton(globalViewModel.getFragment4SearchFilterButtonTitle());
                    }
                }
                if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList") && globalViewModel.getFragment4DataEmpty() && ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length() == 0) {
                    ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment4EmptyJsonObject());
                }
                if (globalViewModel.getFragment4Option()) {
                    globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
                    if (globalViewModel.getToolbar4IconID() != 0) {
                        globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar4IconID());
                        globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar4IconID());
                    }
                }
                ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            case "t4":
            case "tab4":
                // Pages below tab 4.
                globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
                ((TextView)globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                ((TextView)globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
                break;
            default:
                // Unknown tags are resolved to a section name such as "main" or "t3"; these hit a
                // named case, so the recursion is one level deep.
                setCurrentFragmentToolbarTabbar(globalViewModel.getCurrentFragment(), getParentParentID());
                break;
        }

        // When the option, back and reload buttons are all hidden, the option button is shown with
        // empty text so one of them stays visible.
        if (globalViewModel.getToolbarOptionMenuButton().getVisibility() == View.GONE && globalViewModel.getToolbarBackButton().getVisibility() == View.GONE && globalViewModel.getToolbarReloadButton().getVisibility() == View.GONE) {
            globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
            globalViewModel.getToolbarOptionMenuButton().setText("");
        }
    }

    /**
     * Sets the filter button's text from a title template. Placeholders are resolved first; then a
     * <notempty> block is used when it has a non-empty element attribute, else the <empty> block
     * or the whole title; inside that, the <lid:language> block for the device language gives the
     * text. Example with ###cat### stored as "Sport": `<notempty
     * element="###cat###"><lid:de>Kategorie:
     * ###cat###</lid></notempty><empty><lid:de>Alle</lid></empty>` shows "Kategorie: Sport" on a
     * German device, and "Alle" when cat is empty.
     */
    private void setFilterButton(String filterTitle) {
        // Placeholders are replaced first, so the element attribute holds the stored value when
        // checked below.
        String parsedTitle = parseInterfaceParameter(filterTitle);
        Log.i("_FILTER BUTTON TITLE GEPARST", "setCurrentFragmentToolbarTabbar: " + parsedTitle);
        // A part without its markup is left out: without notempty the empty title is used, and
        // without empty the whole title is.
        int notEmptyStart = parsedTitle.indexOf("<notempty", 0);
        int notEmptyEnd = parsedTitle.indexOf("</notempty>", notEmptyStart);
        // The slice runs from the opening tag through the closing tag, e.g. "<notempty
        // element=\"Sport\">...</notempty>".
        String notEmptySubstring = notEmptyStart < 0 || notEmptyEnd < 0 ? "" : parsedTitle.substring(notEmptyStart, notEmptyEnd + "</notempty>".length());
        int emptyStart = parsedTitle.indexOf("<empty", 0);
        int emptyEnd = parsedTitle.indexOf("</empty>", emptyStart);
        // Without an <empty> block the whole resolved title is used as the fallback.
        String titleSubstring = emptyStart < 0 || emptyEnd < 0 ? parsedTitle : parsedTitle.substring(emptyStart, emptyEnd + "</empty>".length());
        Log.i("_notemptySubstring", "setCurrentFragmentToolbarTabbar: " + notEmptySubstring);
        Log.i("_emptySubstring", "setCurrentFragmentToolbarTabbar: " + titleSubstring);
        // Ist ein Filterwert gesetzt, wird der notempty-Titel verwendet
        if (!notEmptySubstring.equals("") && !notEmptySubstring.contains("element=\"\"")) {
            // A non-empty element value selects the notempty text, overriding the empty one.
            titleSubstring = notEmptySubstring;
        }
        // The tag for the device language, e.g. "<lid:de>".
        String languageTag = "<lid:" + Locale.getDefault().getLanguage() + ">";
        int languageStart = titleSubstring.indexOf(languageTag, 0);
        // The closing tag is searched from the opening tag's position; when that tag is missing
        // (-1), indexOf searches from the start of the text.
        int languageEnd = titleSubstring.indexOf("</lid>", languageStart);
        // Without the device language's tag the title is its text without markup.
        String title = languageStart < 0 || languageEnd < 0 ? titleSubstring.replaceAll("<[^>]*>", "") : titleSubstring.substring(languageStart + languageTag.length(), languageEnd);
        Log.i("_FILTER TITLE NEW", "setCurrentFragmentToolbarTabbar: " + title);
        // The chosen text is shown on the filter button.
        globalViewModel.getFilterButtonText().setText(title);
        // The search bar shrinks from weight 3 to 2 so the filter button fits beside it.
        globalViewModel.getRelativeLayoutSearchbar().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        globalViewModel.getFilterButton().setVisibility(View.VISIBLE);
    }

    /**
     * Walks the back stack from the top down and returns the first entry name that is a known
     * section tag, with "_root" removed. Example: stack main_root, detail, "" yields "main". When
     * no entry matches, the index drops below zero and getBackStackEntryAt throws.
     */
    String getParentParentID() {
        String return_value = "";
        int index = 1;
        do {
            // index 1 is the top entry; each pass looks one entry further down.
            return_value = MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryCount() - index).getName();
            index++;
        } while (Objects.requireNonNull(return_value).equals("") || !(return_value.equals("applist") || return_value.equals("mo") || return_value.equals("main") || return_value.equals("main_root") || return_value.equals("t2") || return_value.equals("tab2") || return_value.equals("t2_root") || return_value.equals("t3") || return_value.equals("tab3") || return_value.equals("t3_root") || return_value.equals("t4") || return_value.equals("tab4") || return_value.equals("t4_root")));

        // "_root" is cut off, e.g. "t2_root" becomes "t2", so fragments pushed with this tag count
        // as pages below a tab root and show the back button.
        if (return_value.contains("_root")) {
            return_value = return_value.substring(0, return_value.indexOf("_root"));
        }
        return return_value;
    }

    /**
     * Sets the toolbar title, or the logo when the name is empty, and sets up the right-hand
     * toolbar button from the content entry whose id equals right. That button gets the entry's
     * name, an icon in its icon font, body CSS, header item colour and a click listener; an empty
     * right clears it.
     */
    void setHeaderTitleAndButton(String name, String right) {
        globalViewModel.getToolbarTitle().setText(name);
        // The headline CSS is applied first; the header item colour then overrides its text
        // colour.
        setCSS(globalViewModel.getCssH1StyleString(), globalViewModel.getToolbarTitle(), MainActivity.getMainActivityInstance());
        if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
            int header_item_color = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
            globalViewModel.getToolbarTitle().setTextColor(header_item_color);
        }

        // A non-empty title replaces the logo; an empty one brings the logo back.
        if (!name.equals("")) {
            globalViewModel.getToolbarLogo().setVisibility(View.GONE);
            globalViewModel.getToolbarTitle().setVisibility(View.VISIBLE);
        } else {
            globalViewModel.getToolbarLogo().setVisibility(View.VISIBLE);
            globalViewModel.getToolbarTitle().setVisibility(View.GONE);
        }

        // right holds an entry id, set from the *_option_right configuration entries.
        if (!right.equals("")) {
            for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                try {
                    if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id").equals(right)) {
                        // getString throws when the matching entry has no name; the catch below
                        // then logs it and the scan goes on.
                        globalViewModel.getToolbarButton().setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name"));
                        Typeface font;
                        String prefix = "";
                        // An empty icon shows the themify button with its existing text; "none"
                        // leaves the button's visibility as it was.
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("") || globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
                            if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
                                globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Same font choice as in setUpConfig: fa-, et-, gi- prefixes pick
                            // their fonts, and anything else is themify with the "ti_" prefix.
                            if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("fa-")) {
                                font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
                            } else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("et-")) {
                                font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
                            } else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("gi-")) {
                                font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
                            } else {
                                font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
                                prefix = "ti_";
                            }

                            globalViewModel.getToolbarButtonThemify().setTypeface(font);
                            // Ist ein "ti_" davor -> nur themify Icons, ohne -> alle Icons
                            globalViewModel.getToolbarButtonThemify().setText(MainActivity.getMainActivityInstance().getResources().getIdentifier(prefix + globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName()));
                            // Shown once a font and icon text are set.
                            globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
                        }

                        // Body CSS styles both parts of the button; setCSS skips the font on
                        // ThemifyTextView, so the icon keeps its font.
                        setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButton(), MainActivity.getMainActivityInstance());
                        setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButtonThemify(), MainActivity.getMainActivityInstance());

                        // Wenn kein text, aber dann trotzdem den Themify größer machen
                        if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name").equals("")) {
                            // An icon-only button gets text size 16 for its icon.
                            globalViewModel.getToolbarButtonThemify().setTextSize(16);
                        }

                        // The header item colour overrides the colour from the body CSS.
                        if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
                            int header_item_color = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
                            globalViewModel.getToolbarButton().setTextColor(header_item_color);
                            globalViewModel.getToolbarButtonThemify().setTextColor(header_item_color);
                        }

                        // Both views share the entry's listener; getOnClickListener can return
                        // null, which leaves them without one.
                        globalViewModel.getToolbarButton().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        globalViewModel.getToolbarButtonThemify().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                        // Only the first entry with a matching id is used.
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a right button id, the text is cleared and the icon hidden.
            globalViewModel.getToolbarButton().setText("");
            globalViewModel.getToolbarButtonThemify().setVisibility(View.GONE);
        }
    }

    // Change style of views
    void setCSS(String _cssString, final View view, Context context) {
        // CSS String frisieren
        String[] arrCSS;
        // The CSS string is split into "name:value" pairs, e.g. "color:#333;font-size:18px" into
        // "color:#333" and "font-size:18px"; only the part after the first colon is read as the
        // value.
        arrCSS = _cssString.split(";");
        // Shadow parameters collect across all pairs and are applied once after the loop, so the
        // order of shadow properties does not matter.
        float paramShadowRadius = 0;
        float paramShadowOffsetX = 0;
        float paramShadowOffsetY = 0;
        boolean paramSetShadow = false;
        String paramShadowColor = "#FFFFFF";
        // For each element
        for (String anArrCSS : arrCSS) {
            String[] arrPropertySingle = anArrCSS.split(":");

            // Property names are trimmed, so "color: #333; font-size:18px" still matches.
            switch (arrPropertySingle[0].trim()) {
                case "font-family":
                case "font":
                    try {
                        // ThemifyTextView keeps its icon font; other text views load
                        // "fonts/<name>.ttf" from assets, so "OpenSans.otf" becomes
                        // fonts/OpenSans.ttf.
                        if (!view.getClass().getSimpleName().equals("ThemifyTextView")) {
                            ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + arrPropertySingle[1].replace(".ttf", "").replace(".otf", "").trim() + ".ttf"));
                        }
                    } catch (Exception e) {
                        ((TextView) view).setTextColor(Color.parseColor("#ff0000"));
                        // A missing font turns the text red and is logged instead of crashing.
                        Log.e("Exception", "Unable to load typeface: " + e.getMessage());
                    }
                    break;
                case "color":
                case "font-color":
                    // A four-character shorthand such as "#abc" becomes "#aabbcc" by doubling each
                    // hex digit; a value without "#" gets one, e.g. "333333" becomes "#333333".
                    String color = arrPropertySingle[1].trim();
                    if (color.length() == 4) {
                        color = color.replaceAll("([0-9a-fA-F])", "$1$1");
                    }
                    if (!color.contains("#")) {
                        color = "#" + color;
                    }
                    ((TextView) view).setTextColor(Color.parseColor(color));
                    break;
                case "font-size":
                    float sizeFloat;
                    // "18px" gives 18, "120%" gives 120 and a bare "14" gives 14; the number is
                    // passed to setTextSize, which takes sp.
                    if (arrPropertySingle[1].contains("px")) {
                        sizeFloat = Float.valueOf(arrPropertySingle[1].trim().substring(0, arrPropertySingle[1].trim().indexOf("px"))); // px muss eigentlich in sp umgerechnet werden
                    } else if (arrPropertySingle[1].contains("%")) {
                        sizeFloat = Float.valueOf(arrPropertySingle[1].trim().substring(0, arrPropertySingle[1].trim().indexOf("%")));
                    } else { // wenn weder px noch % -> so wie px behandeln
                        sizeFloat = Float.valueOf(arrPropertySingle[1].trim());
                    }
                    ((TextView) view).setTextSize(sizeFloat); //size
                    break;
                case "text-transform":
                    // Only the exact value "uppercase" turns on all caps; other values change
                    // nothing.
                    if (arrPropertySingle[1].equals("uppercase")) {
                        ((TextView) view).setAllCaps(true);
                    }
                    break;
                case "background-color":
                    // Shorthand is expanded as for text colour; the first seven characters set the
                    // background colour.
                    String bgcolor = arrPropertySingle[1].trim();
                    if (bgcolor.length() == 4) {
                        bgcolor = bgcolor.replaceAll("([0-9a-fA-F])", "$1$1");
                    }
                    view.setBackgroundColor(Color.parseColor(bgcolor.substring(0, 7)));
                    if (bgcolor.length() > 7) {
                        // For "#ff000080", parseColor reads the eight digits as alpha ff, red 00,
                        // green 00, blue 80, so blue is 128 and the whole view's alpha becomes
                        // 128/255, about 0.5.
                        view.setAlpha(Color.blue(Color.parseColor(bgcolor)) / 255.0f);
                    }
                    break;
                case "shadow-offset-x":
                    // Shadow offsets are plain numbers, e.g. "2" gives 2.0.
                    paramShadowOffsetX = Float.parseFloat(arrPropertySingle[1].trim());
                    paramSetShadow = true;
                    break;
                case "shadow-offset-y":
                    paramShadowOffsetY = Float.parseFloat(arrPropertySingle[1].trim());
                    paramSetShadow = true;
                    break;
                case "shadow-color":
                    // The shadow colour is kept as text and parsed when the shadow is applied.
                    paramShadowColor = arrPropertySingle[1].trim();
                    paramSetShadow = true;
                    break;
                case "shadow-radius":
                    // The shadow radius is read up to "px", e.g. "3px" gives 3.0.
                    paramShadowRadius = Float.parseFloat(arrPropertySingle[1].trim().substring(0, arrPropertySingle[1].trim().indexOf("px")));
                    paramSetShadow = true;
                    break;
            }
        }

        // Any shadow property turns on the shadow; the colour defaults to white and offsets and
        // radius to 0.
        if (paramSetShadow) {
            ((TextView) view).setShadowLayer(paramShadowRadius, paramShadowOffsetX, paramShadowOffsetY, Color.parseColor(paramShadowColor));
        }
    }

    /**
     * Builds the query suffix for an interface call. The configured parameters are split into
     * lines, each becomes "&" plus the trimmed line, placeholders are resolved, and device values
     * are added. Example: "a=1\nb=###x###" with x stored as "5" on a 1080-wide German device gives
     * "&a=1&b=5&cbw=432&cbl=de&cbd=...&cbv=...&cbos=android". Empty input yields only the device
     * part.
     */
    String getInterfaceParameterString(String _interfaceParameter) {
        StringBuilder interfaceParameterString = new StringBuilder();
        if (!_interfaceParameter.equals("")) {
            // A literal backslash-n, a real newline and an encoded "%0A" all count as line breaks.
            interfaceParameterString.append(_interfaceParameter.replace("\\n", "\n").replace("%0A", "\n"));
            String[] temp = interfaceParameterString.toString().split("\n");
            interfaceParameterString = new StringBuilder();
            // append text to interface_parameter
            for (String aTemp : temp) {
                // Each line is trimmed before it is appended, so indentation in the config does
                // not reach the URL.
                interfaceParameterString.append("&").append(aTemp.trim());
            }

            // nun erst settings_* überschreiben und parsen
            System.out.println("interfaceParameterString -- " + interfaceParameterString.toString().trim());
            // Placeholders are resolved only after the lines are joined, so a value containing a
            // newline is not split.
            interfaceParameterString = new StringBuilder(parseInterfaceParameter(interfaceParameterString.toString()));
        }
        // cbw is two fifths of the display width using integer division, e.g. 1080 gives 432.
        interfaceParameterString.append("&cbw=").append((globalViewModel.getDisplayWidth() * 2) / 5).append("&cbl=").append(Locale.getDefault().getLanguage()).append("&cbd=").append(globalViewModel.getDeviceName()).append("&cbv=").append(globalViewModel.getVersionName()).append("&cbos=android");
        Log.i("INTERFACE PARAMETER", "getInterfaceParameterString: " + interfaceParameterString);
        return interfaceParameterString.toString();
    }

    /**
     * Replaces ###key### placeholders with stored values. If the text contains "settings_"
     * anywhere, only ###settings_key### placeholders are replaced and the others stay as they are.
     * A key's value comes from the string preference named key, overridden by that key in the
     * current app's "<authcode>_settings" JSON; a key found in neither is replaced by "".
     */
    String parseInterfaceParameter(String string) {
        System.out.println("parseInterfaceParameter START -- " + string);
        // alle Suchwerte suchen, die in ### eingeschlossen sind. Sind settings_ enthalten, werden nur diese gesucht
        String regex = "###(.*?)###";
        if (string.contains("settings_")) {
            // With this pattern the captured key leaves out "settings_", e.g.
            // "###settings_lang###" looks up "lang".
            regex = "###settings_(.*?)###";
        }
        // The non-greedy group stops at the first closing "###"; DOTALL lets a placeholder span a
        // line break, and CASE_INSENSITIVE also matches "###SETTINGS_x###".
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(string);

        // The matcher walks the original text while string is edited; a placeholder found again
        // later has already been replaced and changes nothing.
        while (matcher.find()) {
            String all = matcher.group(0);
            System.out.println("all -- " + all);
            String key = matcher.group(1);
            System.out.println("key -- " + key);

            // check ob der Schlüssel als Wert gesetzt ist
            String replace_with = "";
            // A stored string preference is the first source of the value.
            if (!getStringFromPreferences(key).equals("")) {
                replace_with = getStringFromPreferences(key);
            }

            // Lade das JSONObject der Private Settings
            JSONObject jsonObject = getJSONObjectFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings");
            System.out.println("jsonObject-------------- " + jsonObject);

            // The settings JSON wins over the plain preference when it has the key;
            // getJSONObjectFromPreferences returns null only when the stored JSON cannot be
            // parsed.
            if (Objects.requireNonNull(jsonObject).has(key)) {
                replace_with = jsonObject.optString(key);
            }

            System.out.println("replace -- " + replace_with);
            // replace removes every occurrence of this placeholder at once.
            string = string.replace(all, replace_with);
        }
        System.out.println("parseInterfaceParameter END -- " + string);
        return string;
    }

    /**
     * Cuts one rule out of a CSS text and returns the rule's body and the remaining CSS. Example:
     * ".title" in ".title{color:#fff;}.sub{x:y;}" gives ["color:#fff;", ".sub{x:y;}"]. When the
     * name is absent, the result is "" and the CSS unchanged.
     */
    String[] getCSSString(String _object_name_with_point, String _css) {
        String returnCSSString = "";
        // The rule runs from the name to the next "}", which is included.
        if (_css.contains(_object_name_with_point)) {
            // Extrahiere CSS String
            returnCSSString = _css.substring(_css.indexOf(_object_name_with_point), _css.indexOf("}", _css.indexOf(_object_name_with_point)) + 1);

            // Entferne CSS String aus Gesamt-CSS Ausgangstext
            _css = _css.replace(returnCSSString, "");

            // Entferne Punkte, Geschweifte Klammer etc, d.h. bereite für weitere Verarbeitung auf
            returnCSSString = returnCSSString.replace(_object_name_with_point, "").replace("{", "").replace("}", "");

        }
        // Element 0 is the declarations without name and braces; element 1 is the CSS without the
        // rule.
        return new String[]{returnCSSString, _css};
    }

    /**
     * Chooses a click listener for a content entry. An empty nextviewtype uses the action field
     * (doCall, doMail, doScanner), and any other action returns null. Tab names reuse the shared
     * tab listeners, external_url opens a browser intent, and any other type navigates to the
     * entry's fragment.
     */
    View.OnClickListener getOnClickListener(JSONObject object) {
        switch (object.optString("nextviewtype")) {
            case "":
                if (object.optString("action").equals("doCall")) {
                    return new CallClickListener(object.optString("target"));
                }
                if (object.optString("action").equals("doMail")) {
                    return new MailClickListener(object);
                }
                if (object.optString("action").equals("doScanner")) {
                    return new QRCodeClickListener();
                }
                return null;
            case "tab1":
                return tab1ClickListener;
            case "tab2":
                return tab2ClickListener;
            case "tab3":
                return tab3ClickListener;
            case "tab4":
                return tab4ClickListener;
            case "external_url":
                return new ExternalLinkClickListener(object.optString("target"));
            default:
                return new AnyViewClickListener(object);
        }
    }

    /**
     * Tab listeners show the fragment stored for the tab under its root tag; setUpConfig must have
     * created it, or showFragment receives null.
     */
    private View.OnClickListener tab1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment1(), "main_root");
        }
    };

    private View.OnClickListener tab2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment2(), "t2_root");
        }
    };

    private View.OnClickListener tab3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment3(), "t3_root");
        }
    };

    private View.OnClickListener tab4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(globalViewModel.getFragment4(), "t4_root");
        }
    };

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL waits for the user to place the
     * call.
     */
    private class CallClickListener implements View.OnClickListener {
        String target;

        CallClickListener(String _target) {
            target = _target;
        }

        public void onClick(View v) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + target));
            MainActivity.getMainActivityInstance().startActivity(callIntent);
        }
    }

    /**
     * Prepares a send intent from the entry: target as recipient, name as subject, subtitle as
     * body.
     */
    private class MailClickListener implements View.OnClickListener {
        JSONObject jsonObject;

        MailClickListener(JSONObject _jsonObject) {
            this.jsonObject = _jsonObject;
        }

        public void onClick(View v) {
            final Intent email = new Intent(Intent.ACTION_SEND);
            // The recipient array holds the target and an empty string.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{jsonObject.optString("target"), ""});
            email.putExtra(Intent.EXTRA_SUBJECT, jsonObject.optString("name"));
            email.putExtra(Intent.EXTRA_TEXT, jsonObject.optString("subtitle"));

            //need this to prompts email client only
            email.setType("text/plain");
            MainActivity.getMainActivityInstance().startActivity(email);
        }
    }

    /**
     * Starts ScanActivity on top of MainActivity.
     */
    private class QRCodeClickListener implements View.OnClickListener {
        QRCodeClickListener() {
        }

        public void onClick(View v) {
            Intent qrCodeIntent = new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class);
            MainActivity.getMainActivityInstance().startActivity(qrCodeIntent);
        }
    }

    /**
     * Opens the target URI with whatever app handles ACTION_VIEW for it.
     */
    private class ExternalLinkClickListener implements View.OnClickListener {
        String target;

        ExternalLinkClickListener(String _target) {
            target = _target;
        }

        public void onClick(View v) {
            Uri uri = Uri.parse(target);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            MainActivity.getMainActivityInstance().startActivity(intent);
        }
    }

    /**
     * Navigates to the entry's fragment when clicked. A non-empty parent_id gives the back-stack
     * tag; otherwise the current section from getParentParentID is used. A
     * nextviewtype_configuration containing "modal" shows the fragment as a bottom sheet tagged
     * "detailView" instead, so that fragment must be a BottomSheetDialogFragment.
     */
    private class AnyViewClickListener implements View.OnClickListener {
        JSONObject jsonObject;

        AnyViewClickListener(JSONObject _jsonObject) {
            this.jsonObject = _jsonObject;
        }

        public void onClick(View v) {
            try {
                // parent_id decides the section the new page belongs to, which sets its toolbar
                // and tab highlight.
                if (jsonObject.has("parent_id") && !jsonObject.getString("parent_id").equals("")) {
                    if (jsonObject.has("nextviewtype_configuration") && jsonObject.getString("nextviewtype_configuration").contains("modal")) {
                        // ShowFragment in BottomSheet
                        BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) getFragmentForElement(jsonObject);
                        // Bottom sheets are shown as dialogs, are not pushed onto the back stack
                        // and do not change the toolbar.
                        bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");
                    } else {
                        showFragment(getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
                    }
                } else {
                    if (jsonObject.has("nextviewtype_configuration") && jsonObject.getString("nextviewtype_configuration").contains("modal")) {
                        // ShowFragment in BottomSheet
                        BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) getFragmentForElement(jsonObject);
                        bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");
                    } else {
                        // Without a parent, the page stays in the section currently on the back
                        // stack.
                        showFragment(getFragmentForElement(jsonObject), getParentParentID());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a tap on item position of the current FragmentList or FragmentCalendar; other
     * fragment types do nothing. "checkaccount" switches to the app whose authcode is the item's
     * value, external_url opens a browser, and any other non-empty nextviewtype opens its
     * fragment. An empty nextviewtype runs the item's actions. Items need a nextviewtype key, even
     * an empty one: without it getString throws and the tap is only logged.
     */
    void onListItemClickGlobal(int position) {
        // The soft keyboard is closed first, since taps often follow a search.
        globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);

        // The tabbar comes back after searches or pages that hid it, if tabs are configured.
        if (globalViewModel.getShowTabbar()) {
            globalViewModel.getTabbar().setVisibility(View.VISIBLE);
        }

        try {
            JSONArray jsonArrayCurrentFragmentContent = null;
            if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
                jsonArrayCurrentFragmentContent = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray();
            } else if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")) {
                jsonArrayCurrentFragmentContent = ((FragmentCalendar) globalViewModel.getCurrentFragment()).getJSONContentArray();
            }
            // checkaccount loads a different app; its value is the authcode passed to
            // readLayoutConfig.
            if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).getString("nextviewtype").equals("checkaccount")) {
                readLayoutConfig(jsonArrayCurrentFragmentContent.getJSONObject(position).getString("value"));
            } else {
                if (jsonArrayCurrentFragmentContent != null && !jsonArrayCurrentFragmentContent.getJSONObject(position).getString("nextviewtype").equals("")) { // wenn eine nextviewtype gesetzt ist
                    // externe Links werden außerhalb der App geöffnet
                    if (jsonArrayCurrentFragmentContent.getJSONObject(position).getString("nextviewtype").equals("external_url")) {
                        // External links leave the app through an ACTION_VIEW intent.
                        Uri uri = Uri.parse(jsonArrayCurrentFragmentContent.getJSONObject(position).getString("target"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        MainActivity.getMainActivityInstance().startActivity(intent);
                    } else {
                        // danach hole das Fragment samt zugehöriger Bundle Settings
                        if (jsonArrayCurrentFragmentContent.getJSONObject(position).has("parent_id") && !jsonArrayCurrentFragmentContent.getJSONObject(position).getString("parent_id").equals("")) {
                            // A non-empty parent_id names the section tag for the new page.
                            showFragment(getFragmentForElement(jsonArrayCurrentFragmentContent.getJSONObject(position)), jsonArrayCurrentFragmentContent.getJSONObject(position).getString("parent_id"));
                        } else {
                            // Otherwise the page is filed under the current section.
                            showFragment(getFragmentForElement(jsonArrayCurrentFragmentContent.getJSONObject(position)), getParentParentID());
                        }
                    }

                } else { // d.h. nextviewtype ist nicht gesetzt
                    // doCall
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").equals("doCall")) {
                        // doCall, doMail and doVideo need the action to equal the name; the later
                        // actions use contains, so one action string can trigger several of them,
                        // e.g. "actionSetPrivateSetting refreshView".
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + jsonArrayCurrentFragmentContent.getJSONObject(position).optString("target")));
                        MainActivity.getMainActivityInstance().startActivity(callIntent);
                    }
                    // doMail
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").equals("doMail")) {
                        final Intent email = new Intent(Intent.ACTION_SEND);
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{jsonArrayCurrentFragmentContent.getJSONObject(position).optString("target"), ""});
                        email.putExtra(Intent.EXTRA_SUBJECT, jsonArrayCurrentFragmentContent.getJSONObject(position).optString("name"));
                        email.putExtra(Intent.EXTRA_TEXT, jsonArrayCurrentFragmentContent.getJSONObject(position).optString("subtitle"));

                        //need this to prompts email client only
                        email.setType("text/plain");
                        MainActivity.getMainActivityInstance().startActivity(email);
                    }
                    // doVideo
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").equals("doVideo")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("link")));
                        // Passes force_fullscreen to the app that plays the link.
                        intent.putExtra("force_fullscreen", true);
                        MainActivity.getMainActivityInstance().startActivity(intent);
                    }
                    /* actions */
                    //actionSetPrivateSetting
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").contains("actionSetPrivateSetting")) {
                        // An input field stores its value under the field name;
                        // storeStringToPreferences URL-decodes it first.
                        if (jsonArrayCurrentFragmentContent.getJSONObject(position).optString("form_type").equals("input")) {
                            storeStringToPreferences(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("field"), jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value"));
                        } else if (jsonArrayCurrentFragmentContent.getJSONObject(position).optString("form_type").equals("checkbox")) { // Wenn ausgewählt ist es der value_selected, wenn nicht ausgewählt der alternative value
                            // The value is encoded so the decode in storeStringToPreferences
                            // restores it unchanged; "a+b" stays "a+b" instead of becoming "a b".
                            storeStringToPreferences(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("field"), URLEncoder.encode(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value"), "UTF-8"));
                            // The selected value is also stored under a preference named after the
                            // current value.
                            storeStringToPreferences(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value"), jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value_selected"));

                            // Lade das JSONObject
                            JSONObject jsonObject = getJSONObjectFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings");
                            System.out.println("jsonObject-------------- " + jsonObject);

                            // Empty settings become "", the same as optString's default.
                            String valueSelected = "";
                            String valueUnselected = "";
                            if (!jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value_selected").equals("")) {
                                valueSelected = jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value_selected");
                            }
                            if (!jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value_unselected").equals("")) {
                                valueUnselected = jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value_unselected");
                            }
                            System.out.println("valueSelected-------------- " + valueSelected);

                            System.out.println("valueUnselected-------------- " + valueUnselected);

                            String currentValue = jsonArrayCurrentFragmentContent.getJSONObject(position).optString("value");

                            System.out.println("currentValue-------------- " + currentValue);

                            // Toggle: the current value equal to value_selected becomes
                            // value_unselected, anything else becomes value_selected, e.g.
                            // selected "1", unselected "0", current "1" gives "0".
                            currentValue = (currentValue.equals(valueSelected) ? valueUnselected : valueSelected);
                            System.out.println("currentValue new-------------- " + currentValue);

                            // The new value is written to the app's settings JSON under the field
                            // name, where parseInterfaceParameter finds it.
                            Objects.requireNonNull(jsonObject).put(jsonArrayCurrentFragmentContent.getJSONObject(position).optString("field"), currentValue);
                            System.out.println("jsonObject-------------- " + jsonObject);

                            // The item keeps the new value, so the next tap toggles it back.
                            jsonArrayCurrentFragmentContent.getJSONObject(position).put("value", currentValue);

                            // Persisting the settings makes the choice survive restarts and apply
                            // to later interface calls.
                            storeJSONObjectToPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings", jsonObject);
                        }
                    }
                    // goBack
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").contains("goBack")) {
                        // goBack acts like the system back button.
                        MainActivity.getMainActivityInstance().onBackPressed();
                    }
                    // refreshView
                    if (jsonArrayCurrentFragmentContent != null && jsonArrayCurrentFragmentContent.getJSONObject(position).optString("action").contains("refreshView")) {
                        // refreshView reloads the current list and keeps its scroll position; the
                        // current fragment must be a FragmentList.
                        onRefreshView();
                    }
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array has its own SharedPreferences file named like its key and is stored as JSON text
     * under that same key; apply writes to disk in the background.
     */
    void storeJSONArrayToPreferences(String arrayName, JSONArray jsonArray) {
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(arrayName, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit1 = sharedPreferences.edit();
        // das JSONArray wird nun mit Key arrayName in den Preferences abgespeichert
        mEdit1.putString(arrayName, jsonArray.toString());

        mEdit1.apply();
    }

    /**
     * Objects are stored the same way, as JSON text in a file named after the key.
     */
    private void storeJSONObjectToPreferences(String objectName, JSONObject jsonObject) {
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(objectName, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit1 = sharedPreferences.edit();
        // das JSONObject wird nun mit Key objectName in den Preferences abgespeichert
        mEdit1.putString(objectName, jsonObject.toString());

        mEdit1.apply();
    }

    /**
     * Stores str after URL-decoding it, so "a%20b" and "a+b" are both stored as "a b"; if the
     * charset were unsupported, "" would be stored.
     */
    void storeStringToPreferences(String preferenceName, String str) {
        String str_decoded = "";
        try {
            str_decoded = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Uses the same one-file-per-key layout as the JSON helpers.
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit1 = sharedPreferences.edit();
        // string wird nun mit dem Key preferenceName in Preferences abgespeichert
        mEdit1.putString(preferenceName, str_decoded);

        mEdit1.apply();
    }

    /* RESTORE JSON ARRAY */
    JSONArray getJSONArrayFromPreferences(String arrayName) {
        // A missing key yields the default "[]", so callers get an empty array; text that is not
        // valid JSON yields null.
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(arrayName, Context.MODE_PRIVATE);
        JSONArray a = null;
        try {
            // an den DefaultValue "[]" ist zu denken, damit nicht das ganze Array erneut aufgebaut werden muss. Sonst muss bei einem null-Array überprüft werden.
            a = new JSONArray(sharedPreferences.getString(arrayName, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return a;
    }

    private JSONObject getJSONObjectFromPreferences(String objectName) {
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(objectName, Context.MODE_PRIVATE);
        JSONObject a = null;
        try {
            // A missing key yields "{}", an empty object; unparsable text yields null, which the
            // callers reject with requireNonNull.
            a = new JSONObject(sharedPreferences.getString(objectName, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return a;
    }

    String getStringFromPreferences(String objectName) {
        SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(objectName, Context.MODE_PRIVATE);
        // Returns "" for a key that was never stored.
        return sharedPreferences.getString(objectName, "");
    }

    /*

        ANFANG OFFLINE DATEN

     */

    /*ADD TO FAVOURITE*/
    void addObjectToFavouriteList(JSONObject object) {
        // Füge das Objekt am Ende der Favoritenliste ein
        globalViewModel.getArrayOfFavouriteObjects().put(object);
    }

    /**
     * Removes by index from the in-memory favourites array; these helpers don't write preferences.
     */
    void removeObjectFromFavouriteList(int objectPosition) {
        // Entferne das Objekt aus der Liste
        globalViewModel.getArrayOfFavouriteObjects().remove(objectPosition);
    }


    /*ADD TO DOWNLOAD LIST*/
    void addObjectToDownloadList(JSONObject object) {
        // Füge das Objekt am Ende der Downloadliste ein
        globalViewModel.getArrayOfDownloadedObjects().put(object);
    }

    /**
     * Removes by index from the in-memory download array.
     */
    void removeObjectFromDownloadList(int objectPosition) {
        // Entferne das Objekt aus der Liste
        globalViewModel.getArrayOfDownloadedObjects().remove(objectPosition);
    }

    /**
     * Finds the downloaded object whose id equals the given object's id and removes it; with
     * duplicate ids, the last one is removed.
     */
    void removeObjectFromDownloadListObject(JSONObject object) {
        int deleteObjectPosition = -1;
        for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
            try {
                if (globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i).optString("id").equals(object.optString("id"))) {
                    deleteObjectPosition = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Entferne das Objekt aus der Liste
        globalViewModel.getArrayOfDownloadedObjects().remove(deleteObjectPosition);
    }

    /*ADD TO DOWNLOADING LIST*/
    private void addDownloadingIDsToHashMap(String id_from_json, Long id) {
        // Maps the content id to the DownloadManager id; a second download for the same content id
        // replaces the earlier mapping.
        globalViewModel.getHashMapOfDownloadingIDs().put(id_from_json, id);
    }

    /**
     * Called when a download is no longer running, so isFileDownloading reports false for that id.
     */
    void removeDownloadingIDsFromHashMap(String id_from_json) {
        globalViewModel.getHashMapOfDownloadingIDs().remove(id_from_json);
    }

    // DOWNLOAD Medium
    public long download(JSONObject objectDownload) {
        // Queues a DownloadManager request for the object's download URL into App_Download under
        // external storage, named by download_name. Wi-Fi and mobile networks and roaming are
        // allowed. The returned queue id is also recorded against the content id for
        // isFileDownloading.
        long enqueue_id;
        Log.v("DOWNLOAD", "Permission is granted");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(objectDownload.optString("download")));
        request.setDescription(objectDownload.optString("subtitle"));
        request.setTitle(objectDownload.optString("name"));
        // mkdirs also returns false when the folder already exists, so the message prints on every
        // call after the first.
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download").mkdirs()) {
            System.out.println("Directory not created.");
        }
        // The target file is App_Download/<download_name>; unzip and deleteFile use the same path.
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download", objectDownload.optString("download_name"))));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        // enqueue returns at once; the download continues in the system service.
        enqueue_id = globalViewModel.getDownloadManager().enqueue(request);
        addDownloadingIDsToHashMap(objectDownload.optString("id"), enqueue_id);
        return enqueue_id;
    }

    /**
     * Extracts App_Download/<name> into App_Download and returns "no_space" if it failed for lack
     * of storage, otherwise "". Each entry is checked by resolveZipEntry; a failure stops
     * extraction but keeps files already written.
     */
    public String unzip(String _zipFile) {
        String str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download";

        // The argument is a file name inside App_Download, not a full path.
        _zipFile = str + "/" + _zipFile;

        try {
            FileInputStream fileInputStream = new FileInputStream(_zipFile);

            ZipInputStream zin = new ZipInputStream(fileInputStream);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Resolves the entry under App_Download and throws for names that lead outside it,
                // e.g. "../x", which ends extraction through the catch below.
                File entryFile = resolveZipEntry(str, ze.getName());

                if (ze.isDirectory()) {
                    // Folder entries are created by name inside App_Download.
                    _dirChecker(ze.getName());
                } else {
                    // An archive may list files without entries for their folders.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    // Copies the entry in 1 KB chunks until the stream reports the end of the
                    // entry.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = zin.read(buffer)) != -1) {
                        bufout.write(buffer, 0, read);
                    }

                    // The buffered stream is closed first so its data reaches the file before the
                    // next entry is read.
                    bufout.close();
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
            Log.d("Unzip", "Unzipping complete. path :  " + str);
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            Log.d("Unzip", "Unzipping failed");
            Log.i(TAG, "unzip Message: " + e.getMessage());

            // The out-of-space case is recognised by the system message text; any other failure
            // returns "".
            if (e.getMessage().contains("No space left on device")) {
                return "no_space";
            }
        }

        return "";
    }

    /**
     * Resolves entryName under baseDir and rejects paths that land outside it. Both sides are made
     * canonical, so "a/../../b" is judged by where it really points. The separator in the check
     * stops a sibling folder such as "App_Download2" from passing as inside "App_Download".
     */
    private static File resolveZipEntry(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Creates the folder for a directory entry under App_Download if it isn't there yet.
     */
    private void _dirChecker(String dir) {
        String str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download";
        File f = new File(str + "/" + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Removes a downloaded medium: resets its stored update timestamp, drops it from the download
     * list, deletes the zip and the unpacked folder, then detaches and reattaches the current
     * fragment so its view is rebuilt.
     */
    public void deleteFile(final JSONObject file_object) {

        try {
            // The update preference for this id is set to a fixed early timestamp.
            storeStringToPreferences("update_" + file_object.getString("id"), "1970-01-01 00:00:00");
            Log.i("update_" + file_object.getString("id"), "onClick: " + getStringFromPreferences("update_" + file_object.getString("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Eintrag aus der Downloadliste entfernen
        removeObjectFromDownloadListObject(file_object);
        /* DELETE FILE */

        File file_zip = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download", file_object.optString("download_name"));
        // A missing zip only prints a message; removal continues.
        boolean deleted_zip = file_zip.delete();
        if (!deleted_zip) {
            System.out.println("File not deleted.");
        }

        // The unpacked folder carries the zip's name without ".zip", e.g. "media.zip" becomes
        // "media".
        File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App_Download", file_object.optString("download_name").replace(".zip", ""));
        if (fileDir.isDirectory()) {
            String[] children = fileDir.list();
            // Only direct children are deleted, and File.delete removes a directory only when it's
            // empty.
            for (String aChildren : children) {
                new File(fileDir, aChildren).delete();
            }
            //noinspection ResultOfMethodCallIgnored
            fileDir.delete();
        }
        /* END DELETE FILE */

        MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction().detach(globalViewModel.getCurrentFragment()).attach(globalViewModel.getCurrentFragment()).commit();
    }

    /**
     * True when the id has a running download recorded; same result as containsKey.
     */
    public boolean isFileDownloading(String id_from_json) {
        for (String s : globalViewModel.getHashMapOfDownloadingIDs().keySet()) {
            if (s.equals(id_from_json)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the download list has an object with this id; a non-object entry makes
     * getJSONObject throw to the caller.
     */
    public boolean isFileAlreadyThere(String id_from_json) throws JSONException {
        for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
            if (globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i).optString("id").equals(id_from_json)) {
                return true;
            }
        }
        return false;
    }

    /*
        ENDE OFFLINE DATEN
     */

    boolean isConnectedToInternet() {
        // Reports only whether the system has an active network, not whether a server is
        // reachable.
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getMainActivityInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return Objects.requireNonNull(cm).getActiveNetworkInfo() != null;
    }
    /* UPDATE THE VIEW */

    public void onRefreshView() {
        // Reloads the current list at its scroll position: the first visible index and that row's
        // top offset are passed to refreshContent. The current fragment must be a FragmentList.
        System.out.println("onRefreshView ");
        int index = ((FragmentList) globalViewModel.getCurrentFragment()).listView.getFirstVisiblePosition();
        View v = ((FragmentList) globalViewModel.getCurrentFragment()).listView.getChildAt(0);
        // With no visible row the offset is 0.
        int top = (v == null) ? 0 : (v.getTop());

        // refresh der Ansicht
        ((FragmentList) globalViewModel.getCurrentFragment()).refreshContent(index, top);
    }
}
