/*
 * Shows one content item as HTML inside a WebView in a bottom sheet, with an optional modal
 * toolbar. The item is preset in jsonContentObject, fetched from an interface link as a JSON
 * array, or downloaded from the item's link in webapp mode. setContent styles the HTML and may
 * pour it into a matching template, resolving ### placeholders and notempty, equal and language
 * tags, before addJSFunctionDefinitions injects bridge stubs. Arguments read in onCreateView drive
 * onViewCreated, which must set webView and mSwipeRefreshLayout before refreshContent or
 * setContent run. onShowFileChooser and onActivityResult share one pending upload callback.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail content viewer (bottom sheet, optionally with a modal toolbar)
 */
public class FragmentDetail extends BottomSheetDialogFragment {
    /**
     * Obtained from MainActivity's scope, so layout config, fonts, image loader and progress bar
     * are the same objects the activity uses.
     */
    private GlobalViewModel globalViewModel;
    private GlobalMethods globalMethods;

    /**
     * Public so a caller can preset the item. If it already has a "content" key, onViewCreated
     * renders it without any network call. Each successful interface fetch replaces it with a new
     * object.
     */
    public JSONObject jsonContentObject = new JSONObject();
    /**
     * An empty string means refreshContent does not fetch and just re-renders the current object.
     */
    private String interfaceLink;
    private String interfaceParameter;
    /**
     * Holds substring flags checked with contains: "modal" shows the own toolbar and "norefresh"
     * blocks pull-to-refresh. Null means neither flag is set.
     */
    private String nextviewtypeConfiguration;

    public Button toolbarBackButton_modal;
    public ImageView toolbarLogo_modal;
    public Toolbar toolbar_modal;
    /**
     * Receives the raw "content" string in setContent, before any styling or template processing.
     */
    public String contentClean;

    private WebView webView;

    // SwipeRefreshLayout for pull-to-refresh
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /*
    WebView File Upload Functionality
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code that ties startActivityForResult in onShowFileChooser to the matching branch of
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    //WebView File Upload Functionality Ends Here

    public FragmentDetail() {
        // Reads MainActivity's static instance, so the fragment can only be constructed while that
        // activity exists.
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
    }

    /**
     * Passes the chooser result to the pending WebView callback. parseResult turns the result code
     * and intent into a Uri array, or null when cancelled. The field is then cleared so the next
     * chooser starts fresh. A result arriving with no pending callback is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {   /*WebViewFileUploadFunctionality*/
        if(requestCode == REQUEST_SELECT_FILE){
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    // Bottom sheet: Bundle with modal config
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the strings so a fragment without arguments still has a non-null interfaceLink.
        // interfaceParameter and nextviewtypeConfiguration become null when their argument is
        // absent, because getString has no default for them.
        interfaceLink = ""; interfaceParameter = "";
        if(getArguments() != null) {
            interfaceLink = getArguments().getString("interface", "");
            interfaceParameter = getArguments().getString("interface_parameter");
            nextviewtypeConfiguration = getArguments().getString("nextviewtype_configuration");
        }

        // Inflate view
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Runs after onCreateView has read the arguments. It sets up the toolbar, refresh gesture and
     * WebView in that order, then renders, because refreshContent and setContent use all three.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INTERFACE LINK", "onViewCreated: " + interfaceLink);

        if (getView() != null) {
            // Set toolbar if start mode is modal
            if (nextviewtypeConfiguration != null && nextviewtypeConfiguration.contains("modal")) {
                // Init toolbar in modal and set color
                toolbar_modal = getView().findViewById(R.id.toolbar_modal);
                // Color.parseColor throws IllegalArgumentException if header_background_color is
                // missing or not a valid color string.
                toolbar_modal.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
                toolbar_modal.setVisibility(View.VISIBLE);

                // Init close button in modal and dismiss modal
                toolbarBackButton_modal = getView().findViewById(R.id.toolbarBackButton_modal);
                toolbarBackButton_modal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button only dismisses the sheet; content state is not saved.
                        FragmentDetail.this.dismiss();
                    }
                });

                // Set toolbar image in modal
                toolbarLogo_modal = getView().findViewById(R.id.toolbarLogo_modal);
                globalMethods.setHeaderLogo(toolbarLogo_modal);
            }

            // Get reference to the SwipeRefreshLayout in the child view
            mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_content);

            // Set his refresh listener to the refreshContent method
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Pull-to-refresh reruns the same fetch path as the first load,
                            // including the offline dialog.
                            refreshContent();
                        }
                    }
            );

            // Handle scroll position
            mSwipeRefreshLayout.getViewTreeObserver()
                    .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            // Pull-to-refresh is enabled only while the WebView sits at scroll
                            // position 0 and "norefresh" is absent, so a downward swipe in a
                            // scrolled page scrolls the page. With a null configuration the
                            // enabled state is left untouched.
                            if (nextviewtypeConfiguration != null) {
                                if (webView.getScrollY() == 0 && !nextviewtypeConfiguration.contains("norefresh"))
                                    mSwipeRefreshLayout.setEnabled(true);
                                else
                                    mSwipeRefreshLayout.setEnabled(false);
                            }
                        }
                    });
            // Needed as well as the scroll listener, because that listener only fires once
            // something scrolls.
            if (nextviewtypeConfiguration != null && nextviewtypeConfiguration.contains("norefresh"))
                mSwipeRefreshLayout.setEnabled(false);

            // Init webview, enable javascript for the JavaScriptInterface
            webView = getView().findViewById(R.id.detailContent);
            // JavaScript must run for the stubs from addJSFunctionDefinitions, which forward calls
            // to the object registered as "Android".
            webView.getSettings().setJavaScriptEnabled(true);
            // Enable communication from interface to Android (needed for CBcall(), etc.)
            webView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");
            // Pages loaded from file URLs get no cross-origin or file access. Content loaded with
            // the asset base URL can still use relative asset links such as bootstrap.min.css.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            // Set background color
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                // Only the first seven characters are used, e.g. "#1A2B3CFF" becomes "#1A2B3C". A
                // non-empty value shorter than seven characters throws
                // StringIndexOutOfBoundsException.
                webView.setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));
            }

            // Load content: No content? -> refreshContent, otherwise setContent
            if (!jsonContentObject.has("content"))
                refreshContent();
            else
                setContent();
        }
    }

    /**
     * Chooses among three sources: the item's own link in webapp mode, the interface link, or a
     * re-render of the current object. When offline it shows a retry dialog instead.
     */
    public void refreshContent() {
        if (globalMethods.isConnectedToInternet()) {
            // Webapp mode displays the item's link directly and skips the interface.
            if (jsonContentObject.optString("webviewmode").equals("webapp")) {
                // Webapp mode
                if (jsonContentObject.optString("link").contains(".pdf")) {
                    // PDF
                    webView.loadUrl(jsonContentObject.optString("link"));
                    // A link containing ".pdf" is loaded as a URL. Pull-to-refresh is switched off
                    // for it regardless of the scroll listener's last state.
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    // Webapp url
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    // The body is decoded as UTF-8, gets the bridge stubs, and is loaded with the
                    // asset base URL so relative links resolve. On failure the view stays as it
                    // was. The progress bar and refresh indicator below stop as soon as the
                    // request starts, because get is asynchronous.
                    httpClient.get(jsonContentObject.optString("link"), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // load response as string
                            String webapp = new String(response, StandardCharsets.UTF_8);
                            // set JS function definitions
                            webapp = addJSFunctionDefinitions(webapp);
                            // load webapp into the webview
                            webView.loadDataWithBaseURL("file:///android_asset/", webapp, "text/html", "UTF-8", null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        }
                    });
                }

                // Hide progress bar in main activity
                globalViewModel.getProgressBar().setVisibility(View.GONE);
                // Refresh stops when content is loaded
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                // Load content from interface
                if(!interfaceLink.equals("")) {
                    // Parse interface parameter
                    String link = interfaceLink + globalMethods.getInterfaceParameterString(interfaceParameter);

                    // A new client per refresh. The Cookie header sends the device id as the
                    // session value, so each request is tied to this device.
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.addHeader("Cookie", "PHPSESSID=" + globalViewModel.getDeviceId());
                    client.setTimeout(552894464);
                    // The handler's onSuccess receives the response already parsed as a JSONArray,
                    // per its signature.
                    client.get(link, new JsonArrayResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                            try {
                                // Only the first array element becomes the content. An empty array
                                // or a non-object first element logs a JSONException, keeps the
                                // previous object, and setContent re-renders it.
                                jsonContentObject = res.getJSONObject(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setContent();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                            // Unlike onSuccess, setContent is not called, so nothing is
                            // re-rendered.
                            Log.i("JSON", "onFailure: " + statusCode + " " + e.getMessage());
                            // The content stays as it is; the progress bar and refresh stop.
                            globalViewModel.getProgressBar().setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    // With no interface link the current object is re-rendered. If it lacks
                    // "content", getString in setContent throws, the catch logs it, and only the
                    // progress bar and refresh indicator stop.
                    setContent();
                }
            }
        } else {    // Not connected to internet
            // Built on the activity and not cancelable, so the user must press a button. OK calls
            // refreshContent again, which shows the dialog again while still offline. The settings
            // button opens Wi-Fi settings and closes the dialog without retrying.
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getMainActivityInstance());
            dialog.setTitle("Hinweis");
            dialog.setMessage("Es besteht anscheindend keine Verbindung zum Internet.");
            dialog.setNeutralButton("Einstellungen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { // wifi access
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    MainActivity.getMainActivityInstance().startActivity(intent);
                }
            });
            dialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshContent();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    // contentConfig ermitteln und ggf. globalePH ersetzen
    private void setContent() {
        // Any JSONException inside aborts rendering, but the progress bar and refresh indicator
        // are still stopped after the catch. A missing "content" key is the usual way to land
        // there.
        try {
            ImageView imgView = null;
            // imgView stays null unless a non-empty picture is present. The template steps below
            // depend on that null.
            if (jsonContentObject.has("picture") && !jsonContentObject.get("picture").equals("")) {
                imgView = Objects.requireNonNull(getView()).findViewById(R.id.detailImage);

                // Load image with Universalimageloader into imgView with given ImageView options
                globalViewModel.getImageLoader().displayImage(jsonContentObject.getString("picture"), imgView, globalViewModel.getDisplayImageOptions());
            }
            // Get page content
            String content = contentClean = jsonContentObject.getString("content");
            // Get fonts and set CSS styles
            String cssStyles = "@font-face{font-family:'" + globalViewModel.getFontH1() + "';src:url('file:///android_asset/fonts/" + globalViewModel.getFontH1() + ".ttf');}@font-face{font-family:'" + globalViewModel.getFontBody() + "';src:url('file:///android_asset/fonts/" + globalViewModel.getFontBody() + ".ttf');}h1{" + globalViewModel.getCssH1StyleString() + "}body{" + globalViewModel.getCssBodyStyleString() + "}";
            // load html content with style
            if(!jsonContentObject.has("name"))  {
                // Guarantees that the getString("name") calls below cannot throw for a missing
                // name.
                jsonContentObject.put("name", "");
            }
            // Relative stylesheet paths only resolve because the HTML is loaded with the asset
            // base URL.
            String styles = "<link href='bootstrap.min.css' rel='stylesheet'>" +
                    "<link href='bootstrap-theme.min.css' rel='stylesheet'>" +
                    "<link href='themify-icons.css' rel='stylesheet'>" +
                    "<link href='style.css' rel='stylesheet'>" +
                    "<style type='text/css'>" + cssStyles + "</style>";

            // The item name becomes the heading, followed by the content wrapped in a body tag
            // with 15px side and top margins.
            String inner = "<h1>" + jsonContentObject.getString("name") + "</h1>" + "<body style='margin-left:15px;margin-right:15px;margin-top:15px;'>" + content + "</body>";
            String html = styles + inner;

            // Get menu title / button name and set it in the MainActivity
            String menuTitle = jsonContentObject.has("header_title") ? jsonContentObject.getString("header_title") : "";
            // Missing header keys become empty strings, which clear the header fields.
            String menuName = jsonContentObject.has("header_textbutton_right") ? jsonContentObject.getString("header_textbutton_right") : "";
            // A modal sheet leaves the toolbar of the screen below as it is
            if (nextviewtypeConfiguration == null || !nextviewtypeConfiguration.contains("modal")) {
                // Only a non-modal sheet updates the main header; a modal one shows its own
                // toolbar instead.
                globalMethods.setHeaderTitleAndButton(menuTitle, menuName);
            }
            // Check if there's already a header/title (in H1)
            if (!menuTitle.equals(""))
                html = html.replace("<h1>" + jsonContentObject.getString("name") + "</h1>", "");

            // This is the output when there is no template or no template id matches. A matching
            // template replaces it entirely.
            String result = globalMethods.parseInterfaceParameter(html);

            // Check if content has template, then show content within the selected template
            if (jsonContentObject.has("template")) {
                // Scans the global content config for the first entry whose id equals the item's
                // template. The break at the end stops after that entry. No match leaves the plain
                // HTML in place.
                for (int t = 0; t < globalViewModel.getJsonContentConfigArray().length(); t++) {
                    if (globalViewModel.getJsonContentConfigArray().getJSONObject(t).optString("id").equals(jsonContentObject.optString("template"))) {
                        result = globalViewModel.getJsonContentConfigArray().getJSONObject(t).optString("content");
                        // The template receives the same font and heading CSS as the plain view,
                        // through either placeholder spelling.
                        if (result.contains("###CSS###"))
                            result = result.replace("###CSS###", cssStyles);
                        else if (result.contains("###cDEVss###"))
                            result = result.replace("###cDEVss###", cssStyles);

                        // parse and replace elements in template
                        Iterator<String> iter = jsonContentObject.keys();
                        // For each key with a non-empty value present in the template, both
                        // ###key### and ###element_key### are replaced, e.g. key "title" with
                        // value "Hi" turns both forms into "Hi". Empty values stay as
                        // placeholders, for the removal steps below.
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                String elementValue = jsonContentObject.getString(key);
                                if ((result.contains("###" + key + "###") || result.contains("###element_" + key + "###")) && !elementValue.equals("")) {
                                    result = result.replace("###" + key + "###", elementValue);
                                    result = result.replace("###element_" + key + "###", elementValue);
                                    // When the template shows the picture itself, the native image
                                    // above the WebView is hidden so it is not shown twice.
                                    if (key.equals("picture"))   // in case element is an image, set image visibility to gone/GONE
                                        Objects.requireNonNull(imgView).setVisibility(View.GONE);
                                    continue;
                                }
                            } catch (JSONException ex) {
                                Log.i("JSONException", "setContent: " + ex.toString());
                            }
                        }

                        // notempty elements scannen
                        String line;
                        // Collects notempty blocks that still contain an unfilled placeholder
                        // after substitution, so they can be removed whole.
                        ArrayList<String> notEmptyElements = new ArrayList<>();
                        try {
                            // Lines only signal that a tag is present. Positions come from indexOf
                            // on the full string, starting after the last block found. E.g. in
                            // "<notempty>###x###</notempty>" the block spans from its opening tag
                            // to its closing tag.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes())));
                            int startEl = 0; int endEl = 0; int lastOpenTag = 0;
                            while ((line = reader.readLine()) != null) {
                                if (line.contains("<notempty"))
                                    startEl = result.indexOf("<notempty", lastOpenTag);

                                if (line.contains("</notempty>")) {
                                    // Adding 11, the length of "</notempty>", makes the substring
                                    // include the closing tag.
                                    endEl = result.indexOf("</notempty>", startEl) + 11;
                                    String temp = result.substring(startEl, endEl);

                                    if (temp.contains("###")) { // nur anfügen, wenn noch ### enthalten sind
                                        notEmptyElements.add(temp);
                                        // A block dropped because its image placeholder stayed
                                        // empty makes the native picture visible again, if one was
                                        // loaded.
                                        if (temp.contains("<img") && imgView != null)    // dann auch Grafik anzeigen
                                            imgView.setVisibility(View.VISIBLE);
                                    }
                                    // The next opening-tag search starts after this block, so an
                                    // earlier block is not found again.
                                    lastOpenTag = endEl + 1;
                                    startEl = endEl;
                                }
                            }
                        } catch (Exception ex) {System.out.println("Error: " + ex);}

                        // notempty elements, die noch ### enthalten, entfernen
                        for (int t1 = 0; t1 < notEmptyElements.size(); t1++) {
                            // Blocks whose placeholders were all filled keep their notempty tags
                            // in the output.
                            result = result.replace(notEmptyElements.get(t1), "");
                        }
                        result = globalMethods.parseInterfaceParameter(result);

                        // parse equal elements and add content, if it matches the given value, else remove element
                        System.out.println("PARSE EQUAL ++++++++++++++++++++++++++++++++++++++");
                        // An equal block keeps its inner content only when the item's value for
                        // element matches the value attribute exactly. Otherwise, or when the key
                        // is missing, the whole block is removed. E.g. <equal element="type"
                        // value="event">X</equal> with type "event" leaves X. DOTALL lets content
                        // span lines, and the lazy groups stop at the first closing tag.
                        Pattern p = Pattern.compile("<equal\\selement=\"(.*?)\"\\svalue=\"(.*?)\">(.*?)</equal>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                        Matcher m = p.matcher(result);
                        while(m.find()) {
                            // group 1  -> element name
                            // group 2  -> value
                            // group 3  -> content
                            // group 0  -> complete match
                            String element = m.group(1);
                            System.out.println(element);
                            try {
                                String elementValue = jsonContentObject.getString(element);
                                System.out.println(elementValue + " -- " + m.group(2));
                                if (elementValue.equals(m.group(2))) {
                                    System.out.println("EQUAL");
                                    result = result.replace(m.group(0), m.group(3));
                                } else {
                                    System.out.println("not equal");
                                    result = result.replace(m.group(0),"");
                                }
                            }
                            catch (JSONException ex) {
                                Log.i("JSONException", "setContent: " + ex.toString());
                                result = result.replace(m.group(0),"");
                            }
                        }
                        // parse language elements and add content, if it matches default language of the OS, else remove element
                        System.out.println("PARSE LANGUAGE ++++++++++++++++++++++++++++++++++++++" + Locale.getDefault().getLanguage());
                        // A language block is kept only when its id equals the device's default
                        // language code, such as "de". Otherwise the whole block, tags included,
                        // is removed.
                        p = Pattern.compile("<language\\sid=\"(.*?)\">(.*?)</language>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                        m = p.matcher(result);
                        while(m.find()) {
                            // group 1  -> language
                            // group 2  -> content
                            // group 0  -> complete match
                            System.out.println(m.group(0));
                            System.out.println(m.group(1));
                            System.out.println(m.group(2));
                            if (Locale.getDefault().getLanguage().equals(m.group(1))) {
                                System.out.println("LANGUAGE");
                                result = result.replace(m.group(0), m.group(2));
                            } else {
                                System.out.println("not language");
                                result = result.replace(m.group(0),"");
                            }
                        }

                        // no value in json? Remove element
                        while (result.contains("###")) {
                            // Removes everything from the first ### through the end of the next
                            // ###, e.g. "a ###x### b" becomes "a  b". A lone marker is removed by
                            // itself. Each pass removes at least one marker, so the loop ends.
                            int startRemove = result.indexOf("###");
                            int endRemove = result.indexOf("###", result.indexOf("###") + 1);
                            // A marker without its partner is removed alone.
                            if (endRemove < 0)
                                endRemove = startRemove;
                            String temp = result.substring(startRemove, endRemove + 3);
                            result = result.replace(temp, "");
                        }
                        // Stops after the first matching template so later entries with the same
                        // id are ignored.
                        break;
                    }
                }
            }

            // load html into the webview
            // Use WebChromeClient for the FileUploader
            webView.setWebChromeClient(new WebChromeClient() {
                // A still-pending callback is answered with null before the new one is stored, so
                // the earlier page request is released. If no app can handle the chooser intent,
                // the callback is dropped and false tells the WebView no chooser opened.
                @Override   /*WebViewFileUploadFunctionality*/
                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,WebChromeClient.FileChooserParams fileChooserParams) {
                    if(uploadMessage != null){
                        uploadMessage.onReceiveValue(null);
                        uploadMessage=null;
                    }

                    uploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();
                    try{
                        startActivityForResult(intent,REQUEST_SELECT_FILE);
                    }catch (ActivityNotFoundException e){
                        uploadMessage = null;
                        Toast.makeText(Objects.requireNonNull(getActivity()).getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
            });

            // The bridge stubs go in last, so they also cover scripts coming from a template.
            String outString = addJSFunctionDefinitions(result);
            webView.loadDataWithBaseURL("file:///android_asset/", outString, "text/html", "UTF-8", null);
        }
        catch (JSONException e) {e.printStackTrace();}

        // hide progress bar
        globalViewModel.getProgressBar().setVisibility(View.GONE);
        // Refresh stops when content is loaded
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Renames the page's own definitions of the bridge functions by appending "Old", so the
     * injected stubs are the ones that take effect. The stubs are placed before each "<script"
     * occurrence; a page without a script tag gets no stubs.
     */
    private String addJSFunctionDefinitions(String webapp) {
        // Change existing webapp functions to old functions, so they can be overwritten with the following definitions
        webapp = webapp.replace("function CBcall", "function CBcallOld");
        webapp = webapp.replace("function CBmail", "function CBmailOld");
        webapp = webapp.replace("function CBwebsite", "function CBwebsiteOld");
        webapp = webapp.replace("function CBroute", "function CBrouteOld");
        webapp = webapp.replace("function CBcalendar", "function CBcalendarOld");
        webapp = webapp.replace("function CBnextviewtype", "function CBnextviewtypeOld");
        webapp = webapp.replace("function CBaction", "function CBactionOld");
        webapp = webapp.replace("function CBfavourite", "function CBfavouriteOld");
        webapp = webapp.replace("function CBvideo", "function CBvideoOld");

        // JavaScript function definitions for the HTML content
        String jsFunctions = "<script>"
                + "function CBvideo(videoURL) { Android.CBvideo(videoURL); }"
                + "function CBfavourite(nextviewtype) { Android.CBfavourite(nextviewtype); }"
                + "function CBaction(action) { Android.CBaction(action); }"
                + "function CBcalendar(eventLocation) { Android.CBcalendar(eventLocation); }"
                + "function CBroute(address) { Android.CBroute(address); }"
                + "function CBwebsite(url) { Android.CBwebsite(url); }"
                + "function CBmail(recipients) { Android.CBmail(recipients); }"
                + "function CBcall(number) { Android.CBcall(number); }"
                + "function CBnextviewtype(nextviewtype) { Android.CBnextviewtype(nextviewtype); }"
                + "function CBdownloadItem(config) { Android.CBdownloadItem(config); }"
                + "</script> <script";
        // String.replace rewrites every occurrence in the original string and does not rescan the
        // inserted text, so the injected "<script" does not loop.
        webapp = webapp.replace("<script", jsFunctions);

        return webapp;
    }
}
