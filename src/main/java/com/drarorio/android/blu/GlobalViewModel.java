/*
 * Holds the state that the app's screens share: layout and content configuration, four numbered
 * slots of per-tab settings, references to the toolbar, tab bar, search bar, filter button and
 * progress views, and image loading, download, scanner, map and push data. The constructor fills
 * every view reference by calling findViewById on the activity returned by
 * MainActivity.getMainActivityInstance(), so that activity must exist and have its layout inflated
 * before this view model is built. Apart from the constructor, the members are plain setters and
 * getters with no checks, so fields the constructor leaves unset read as null, or 0 for
 * displayWidth, until other code stores a value. Getters hand back the stored objects themselves,
 * so a caller that changes a returned map or JSON array changes what every other reader sees.
 */
package com.drarorio.android.blu;

import android.app.DownloadManager;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public no-argument constructor lets a ViewModelProvider's default factory create this class,
 * and all configuration then flows in through the setters below.
 */
public class GlobalViewModel extends ViewModel {

    /**
     * No setter and no other assignment touch this field, so getPushServerURL returns this initial
     * value for the life of the instance.
     */
    private String pushServerURL = "https://www.push-server.example/preview/schnittstellen-nicht-loeschen/push/";
    /**
     * Static, so it is computed once when the class is initialized and shared by every instance;
     * the main activity instance must already be available at that moment because it is passed
     * straight to GlobalMethods.id.
     */
    private static String deviceId = GlobalMethods.id(MainActivity.getMainActivityInstance());
    /**
     * Joins the two build properties with one space, so manufacturer "Maker" and model "M1" give
     * "Maker M1".
     */
    private String deviceName = Build.MANUFACTURER+" "+Build.MODEL;
    /**
     * Set only in the constructor from this app's package info; it stays null if that lookup
     * throws.
     */
    private String versionName;

    // App configurations which you need to change
    private static final String AUTHCODE = "YOUR_AUTHCODE";
    /**
     * Returned unchanged by getTrackingID; like AUTHCODE it is a compile-time constant and is
     * separate from the runtime value held in currentAppAuthcode.
     */
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";

    // App configurations and variables
    private String currentAppAuthcode;
    /**
     * Stored by reference as given, so later edits the caller makes to the same JSONObject also
     * show through getJsonLayoutConfig.
     */
    private JSONObject jsonLayoutConfig;
    /**
     * The style strings and font names are kept as plain text; nothing in this class parses or
     * validates them.
     */
    private String cssH1StyleString, fontH1;
    private String cssBodyStyleString, fontBody;
    private String cssButtonStyleString;
    /**
     * Null until setJsonContentConfigArray runs, since the constructor does not create it.
     */
    private JSONArray jsonContentConfigArray;
    /**
     * Written only by setDisplayWidth; it reads 0 until then.
     */
    private int displayWidth;

    // Fragments configurations and variables
    private Fragment currentFragment, fragment1, fragment2, fragment3, fragment4;
    /**
     * Slots 1 to 4 repeat the same kinds of fields, one slot per numbered fragment, and each
     * setter and getter touches only its own slot, so code handling a tab must use the accessor
     * with the matching number.
     */
    private JSONObject fragment1jsonObject, fragment2jsonObject, fragment3jsonObject, fragment4jsonObject;
    private JSONObject fragment1jsonOptionObject, fragment2jsonOptionObject, fragment3jsonOptionObject, fragment4jsonOptionObject;
    private String fragment1Interface, fragment2Interface, fragment3Interface, fragment4Interface;
    private String fragment1SearchInterface, fragment2SearchInterface, fragment3SearchInterface, fragment4SearchInterface;
    private String fragment1SearchInterfaceParameter, fragment2SearchInterfaceParameter, fragment3SearchInterfaceParameter, fragment4SearchInterfaceParameter;
    private String fragment1SearchFilterButtonTitle, fragment2SearchFilterButtonTitle, fragment3SearchFilterButtonTitle, fragment4SearchFilterButtonTitle;
    private String fragment1SearchFilterButtonCSS, fragment2SearchFilterButtonCSS, fragment3SearchFilterButtonCSS, fragment4SearchFilterButtonCSS;
    private JSONObject fragment1EmptyJsonObject, fragment2EmptyJsonObject, fragment3EmptyJsonObject, fragment4EmptyJsonObject;
    /**
     * For slot 1 the name carries no digit, fragmentOptionMenu rather than fragment1OptionMenu,
     * and the same holds for fragmentFilterButton on the next line; the accessors use the same
     * names.
     */
    private Fragment fragmentOptionMenu, fragment2OptionMenu, fragment3OptionMenu, fragment4OptionMenu;
    private Fragment fragmentFilterButton, fragment2FilterButton, fragment3FilterButton, fragment4FilterButton;

    // Toolbar configurations and variables
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * The view fields in this block are resolved once in the constructor and have no setters, so
     * they keep pointing at the views found then.
     */
    private ImageView mToolbarLogo;
    private TextView mToolbarButton, mToolbarButtonThemify;
    private Button mToolbarOptionMenuButton, mToolbarReloadButton, mToolbarBackButton, mToolbarLoadApplistButton, fullscreenOptionMenuButton, fullscreenReloadButton;
    /**
     * All four start at 0 in the constructor; 0 is never a valid Android resource ID, so the
     * starting value cannot be mistaken for a real icon stored by a setter.
     */
    private int toolbarIconID, toolbar2IconID, toolbar3IconID, toolbar4IconID;
    /**
     * Each typeface pairs with the icon ID of the same slot and stays null until its setter runs.
     */
    private Typeface fontToolbarIconID, fontToolbar2IconID, fontToolbar3IconID, fontToolbar4IconID;
    private Typeface font;
    /**
     * One-way flags: they start false, and their setters take no argument and only assign true, so
     * nothing in this class clears them. Slot 1 has no such flag.
     */
    private Boolean fragment2Option, fragment3Option, fragment4Option;

    // Tabbar configurations and variables
    private LinearLayout mTabbar;
    /**
     * The tab bar has four menu cells but only three Space fields, declared below.
     */
    private RelativeLayout mTabbarMenu1;
    private RelativeLayout mTabbarMenu2;
    private RelativeLayout mTabbarMenu3;
    private RelativeLayout mTabbarMenu4;
    private Space mSpaceTabbarMenu1;
    private Space mSpaceTabbarMenu2;
    private Space mSpaceTabbarMenu3;
    /**
     * Boxed Boolean starting false; setShowTabbar stores whatever it is given, including null, and
     * a caller that unboxes a null result gets a NullPointerException.
     */
    private Boolean showTabbar;

    // Searchbar configurations and variables
    private RelativeLayout searchbar;
    private RelativeLayout relativeLayoutSearchbar;                // hide and show searchbar
    private EditText editTextSearch;
    private TextView textViewCancel;
    /**
     * Input-method system service, fetched once in the constructor and shared through getImm.
     */
    private InputMethodManager imm;
    /**
     * Per-slot search flags: all begin false and their setters accept either value, unlike the
     * one-way option and data-empty flags.
     */
    private Boolean fragment1SearchActive, fragment2SearchActive, fragment3SearchActive, fragment4SearchActive;

    // Filter Button configurations and variables
    private RelativeLayout filterButton;
    private TextView filterButtonText;
    /**
     * Same scheme as the search flags: four independent per-slot Booleans, all false at start and
     * settable both ways.
     */
    private Boolean fragment1FilterButtonActive, fragment2FilterButtonActive, fragment3FilterButtonActive, fragment4FilterButtonActive;

    // Data Empty Boolean
    private Boolean fragment1DataEmpty, fragment2DataEmpty, fragment3DataEmpty, fragment4DataEmpty;

    // Calendar Search vorhanden yes or no
    private Boolean fragmentCalenderSearchActive;

    // Image loader, options and progressbar
    private ImageLoader imageLoader;
    /**
     * Built once in the constructor with reset-before-load, memory and disk caching and ARGB_8888
     * bitmaps, which take 4 bytes per pixel, so a 500 by 400 image decodes to 500 * 400 * 4 =
     * 800,000 bytes; the ImageLoader itself is not created here.
     */
    private DisplayImageOptions displayImageOptions;
    /**
     * Looked up in the constructor like the other views and exposed through getProgressBar; there
     * is no setter.
     */
    private LinearLayout progressBar;

    // Download Manager stuff
    private DownloadManager downloadManager;
    /**
     * Created empty in the constructor and never replaced, so every caller of
     * getHashMapOfDownloadingIDs reads and changes this one map; HashMap is not synchronized, so
     * callers on different threads must coordinate access themselves.
     */
    private HashMap<String, Long> hashMapOfDownloadingIDs;
    /**
     * Primitive flag that starts true in the constructor and changes only through
     * setDownloadViewReloaded.
     */
    private boolean downloadViewReloaded;
    /**
     * These adapter and holder references are null until their setters run and stay as given until
     * replaced.
     */
    private ListAdapter currentListAdapter;
    private ListAdapter.ViewHolder downloadViewHolder;
    private StaggeredGridAdapter currentStaggeredGridAdapter;
    private StaggeredGridHolder downloadCollectionViewHolder;
    private JSONObject downloadJSONObject;
    /**
     * Both arrays start empty rather than null, so readers can call length() before any setter
     * runs; the setters replace the whole array instead of merging into it.
     */
    private JSONArray arrayOfDownloadedObjects;
    private JSONArray arrayOfFavouriteObjects;

    // Scanner object
    private JSONObject scannerjsonObject;
    /**
     * Null until setScannerInterface runs, while scannerParameter on the next line starts as an
     * empty string instead.
     */
    private String scannerInterface;
    private String scannerParameter;

    // Map object
    private CameraUpdate cameraUpdate;

    // Push Messages Stuff
    private JSONArray arrayOfPushTemplates;

    /**
     * Every lookup calls MainActivity.getMainActivityInstance() again, so all of them depend on
     * that accessor returning the same inflated activity throughout the constructor.
     */
    public GlobalViewModel() {
        // Version der App auslesen
        try {
            // Flags 0 request only the basic package info of this app's own package name, and
            // versionName is read from the result.
            this.versionName = (MainActivity.getMainActivityInstance().getPackageManager().getPackageInfo(MainActivity.getMainActivityInstance().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so construction continues and versionName stays null.
            e.printStackTrace();
        }

        // Fragments configurations and variables
        this.currentFragment = new Fragment();

        // Toolbar configurations and variables
        this.toolbar = MainActivity.getMainActivityInstance().findViewById(R.id.toolbar);
        // findViewById returns null when the current layout has no view with that ID; its generic
        // return type is cast to each field's type on assignment, so a view of another class under
        // the same ID fails here with ClassCastException.
        this.toolbarTitle = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarTitle);
        this.mToolbarLogo = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLogo);
        this.mToolbarButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButton);
        this.mToolbarButtonThemify = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarButtonThemify);
        this.mToolbarOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarOptionMenuButton);
        this.mToolbarReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarReloadButton);
        this.mToolbarBackButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarBackButton);
        this.mToolbarLoadApplistButton = MainActivity.getMainActivityInstance().findViewById(R.id.toolbarLoadApplistButton);
        this.fullscreenOptionMenuButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenOptionMenuButton);
        this.fullscreenReloadButton = MainActivity.getMainActivityInstance().findViewById(R.id.fullscreenReloadButton);
        this.toolbarIconID = 0;  // Default ID
        this.toolbar2IconID = 0;  // Default ID
        this.toolbar3IconID = 0;  // Default ID
        this.toolbar4IconID = 0;  // Default ID
        // Slot 1 has no option flag; slots 2 to 4 start false here.
        this.fragment2Option = false;
        this.fragment3Option = false;
        this.fragment4Option = false;

        // Tabbar configurations and variables
        this.mTabbar = MainActivity.getMainActivityInstance().findViewById(R.id.tabbar);
        this.mTabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu1);
        this.mTabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu2);
        this.mTabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu3);
        this.mTabbarMenu4 = MainActivity.getMainActivityInstance().findViewById(R.id.tabbarMenu4);
        // Only three spacers are looked up, one for each Space field; there is no spacer for the
        // fourth menu cell.
        this.mSpaceTabbarMenu1 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu1);
        this.mSpaceTabbarMenu2 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu2);
        this.mSpaceTabbarMenu3 = MainActivity.getMainActivityInstance().findViewById(R.id.spaceTabbarMenu3);
        this.showTabbar = false;

        // Searchbar configurations and variables
        this.searchbar = MainActivity.getMainActivityInstance().findViewById(R.id.searchbar);
        this.relativeLayoutSearchbar = MainActivity.getMainActivityInstance().findViewById(R.id.relativeLayoutSearchBar);
        this.editTextSearch = MainActivity.getMainActivityInstance().findViewById(R.id.editTextSearch);                          // Für die Suche
        this.textViewCancel = MainActivity.getMainActivityInstance().findViewById(R.id.textViewCancel);                          // Für Abbrechen
        // getSystemService returns Object, hence the cast to InputMethodManager; the same pattern
        // is used for the download service below.
        this.imm = (InputMethodManager) MainActivity.getMainActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.fragment1SearchActive = false;
        this.fragment2SearchActive = false;
        this.fragment3SearchActive = false;
        this.fragment4SearchActive = false;

        // Filter Button configurations and variables
        this.filterButton = MainActivity.getMainActivityInstance().findViewById(R.id.filterButton);
        this.filterButtonText = MainActivity.getMainActivityInstance().findViewById(R.id.filterButtonText);
        this.fragment1FilterButtonActive = false;
        this.fragment2FilterButtonActive = false;
        this.fragment3FilterButtonActive = false;
        this.fragment4FilterButtonActive = false;

        // Data Empty Boolean
        this.fragment1DataEmpty = false;
        this.fragment2DataEmpty = false;
        this.fragment3DataEmpty = false;
        this.fragment4DataEmpty = false;

        // Calenderview Variables
        this.fragmentCalenderSearchActive = false;

        // ImageLoader options
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Looked up after the image options are built; the order does not matter because neither
        // step reads the other's result.
        this.progressBar = MainActivity.getMainActivityInstance().findViewById(R.id.progressBar);

        // Download Manager
        this.downloadManager = (DownloadManager) MainActivity.getMainActivityInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download collections are created here so that their getters never return null on a
        // new instance, as long as no setter stores null.
        this.hashMapOfDownloadingIDs = new HashMap<>();
        this.downloadViewReloaded = true;
        // A fresh empty array each time the constructor runs, so two instances never share these
        // lists unless a setter passes in the same object.
        this.arrayOfDownloadedObjects = new JSONArray();
        this.arrayOfFavouriteObjects = new JSONArray();

        // Scanner object
        this.scannerParameter = "";

        // Array of Push Templates
        this.arrayOfPushTemplates = new JSONArray();
    }

    /**
     * Stores the width as given, with no range check or unit conversion.
     */
    void setDisplayWidth(int displayWidth) { this.displayWidth = displayWidth; }

    /**
     * Runtime authcode, kept apart from the constant AUTHCODE returned by getAuthcode; this class
     * never compares or syncs the two.
     */
    void setCurrentAppAuthcode(String currentAppAuthcode) { this.currentAppAuthcode = currentAppAuthcode; }

    void setJsonLayoutConfig(JSONObject jsonLayoutConfig) { this.jsonLayoutConfig = jsonLayoutConfig; }

    void setCssH1StyleString(String cssH1StyleString) { this.cssH1StyleString = cssH1StyleString; }

    void setFontH1(String fontH1) { this.fontH1 = fontH1; }

    void setCssBodyStyleString(String cssBodyStyleString) { this.cssBodyStyleString = cssBodyStyleString; }

    void setFontBody(String fontBody) { this.fontBody = fontBody; }

    void setCssButtonStyleString(String cssButtonStyleString) { this.cssButtonStyleString = cssButtonStyleString; }

    void setJsonContentConfigArray(JSONArray jsonContentConfigArray) { this.jsonContentConfigArray = jsonContentConfigArray; }

    /**
     * Replaces the empty Fragment the constructor created; passing null makes getCurrentFragment
     * return null afterwards.
     */
    void setCurrentFragment(Fragment currentFragment) { this.currentFragment = currentFragment; }

    /**
     * Like setFragment2 to setFragment4, this only stores the reference; it does not add, show or
     * attach the fragment.
     */
    void setFragment1(Fragment fragment1) { this.fragment1 = fragment1; }

    void setFragment2(Fragment fragment2) { this.fragment2 = fragment2; }

    void setFragment3(Fragment fragment3) { this.fragment3 = fragment3; }

    void setFragment4(Fragment fragment4) { this.fragment4 = fragment4; }

    /**
     * Each numbered setter stores its JSONObject by reference, so slot N reads back exactly the
     * object last passed for slot N.
     */
    void setFragment1jsonObject(JSONObject fragment1jsonObject) { this.fragment1jsonObject = fragment1jsonObject; }

    void setFragment2jsonObject(JSONObject fragment2jsonObject) { this.fragment2jsonObject = fragment2jsonObject; }

    void setFragment3jsonObject(JSONObject fragment3jsonObject) { this.fragment3jsonObject = fragment3jsonObject; }

    void setFragment4jsonObject(JSONObject fragment4jsonObject) { this.fragment4jsonObject = fragment4jsonObject; }

    void setFragment1jsonOptionObject(JSONObject fragment1jsonOptionObject) { this.fragment1jsonOptionObject = fragment1jsonOptionObject; }

    void setFragment2jsonOptionObject(JSONObject fragment2jsonOptionObject) { this.fragment2jsonOptionObject = fragment2jsonOptionObject; }

    void setFragment3jsonOptionObject(JSONObject fragment3jsonOptionObject) { this.fragment3jsonOptionObject = fragment3jsonOptionObject; }

    void setFragment4jsonOptionObject(JSONObject fragment4jsonOptionObject) { this.fragment4jsonOptionObject = fragment4jsonOptionObject; }

    /**
     * The interface and search strings for each slot are kept exactly as passed; null is accepted
     * and later returned by the getter.
     */
    void setFragment1Interface(String fragment1Interface) { this.fragment1Interface = fragment1Interface; }

    void setFragment2Interface(String fragment2Interface) { this.fragment2Interface = fragment2Interface; }

    void setFragment3Interface(String fragment3Interface) { this.fragment3Interface = fragment3Interface; }

    void setFragment4Interface(String fragment4Interface) { this.fragment4Interface = fragment4Interface; }

    void setFragment1SearchInterface(String fragment1SearchInterface) { this.fragment1SearchInterface = fragment1SearchInterface; }

    void setFragment2SearchInterface(String fragment2SearchInterface) { this.fragment2SearchInterface = fragment2SearchInterface; }

    void setFragment3SearchInterface(String fragment3SearchInterface) { this.fragment3SearchInterface = fragment3SearchInterface; }

    void setFragment4SearchInterface(String fragment4SearchInterface) { this.fragment4SearchInterface = fragment4SearchInterface; }

    void setFragment1SearchInterfaceParameter(String fragment1SearchInterfaceParameter) { this.fragment1SearchInterfaceParameter = fragment1SearchInterfaceParameter; }

    void setFragment2SearchInterfaceParameter(String fragment2SearchInterfaceParameter) { this.fragment2SearchInterfaceParameter = fragment2SearchInterfaceParameter; }

    void setFragment3SearchInterfaceParameter(String fragment3SearchInterfaceParameter) { this.fragment3SearchInterfaceParameter = fragment3SearchInterfaceParameter; }

    void setFragment4SearchInterfaceParameter(String fragment4SearchInterfaceParameter) { this.fragment4SearchInterfaceParameter = fragment4SearchInterfaceParameter; }

    void setFragment1SearchFilterButtonTitle(String fragment1SearchFilterButtonTitle) { this.fragment1SearchFilterButtonTitle = fragment1SearchFilterButtonTitle; }

    void setFragment2SearchFilterButtonTitle(String fragment2SearchFilterButtonTitle) { this.fragment2SearchFilterButtonTitle = fragment2SearchFilterButtonTitle; }

    void setFragment3SearchFilterButtonTitle(String fragment3SearchFilterButtonTitle) { this.fragment3SearchFilterButtonTitle = fragment3SearchFilterButtonTitle; }

    void setFragment4SearchFilterButtonTitle(String fragment4SearchFilterButtonTitle) { this.fragment4SearchFilterButtonTitle = fragment4SearchFilterButtonTitle; }

    void setFragment1SearchFilterButtonCSS(String fragment1SearchFilterButtonCSS) { this.fragment1SearchFilterButtonCSS = fragment1SearchFilterButtonCSS; }

    void setFragment2SearchFilterButtonCSS(String fragment2SearchFilterButtonCSS) { this.fragment2SearchFilterButtonCSS = fragment2SearchFilterButtonCSS; }

    void setFragment3SearchFilterButtonCSS(String fragment3SearchFilterButtonCSS) { this.fragment3SearchFilterButtonCSS = fragment3SearchFilterButtonCSS; }

    void setFragment4SearchFilterButtonCSS(String fragment4SearchFilterButtonCSS) { this.fragment4SearchFilterButtonCSS = fragment4SearchFilterButtonCSS; }

    /**
     * Per-slot JSON objects stored by reference; nothing here fills them or checks them against
     * the slot's data-empty flag.
     */
    void setFragment1EmptyJsonObject(JSONObject fragment1EmptyJsonObject) { this.fragment1EmptyJsonObject = fragment1EmptyJsonObject; }

    void setFragment2EmptyJsonObject(JSONObject fragment2EmptyJsonObject) { this.fragment2EmptyJsonObject = fragment2EmptyJsonObject; }

    void setFragment3EmptyJsonObject(JSONObject fragment3EmptyJsonObject) { this.fragment3EmptyJsonObject = fragment3EmptyJsonObject; }

    void setFragment4EmptyJsonObject(JSONObject fragment4EmptyJsonObject) { this.fragment4EmptyJsonObject = fragment4EmptyJsonObject; }

    /**
     * Slot 1 setter for the option-menu fragment; slots 2 to 4 follow with digits in their names.
     */
    void setFragmentOptionMenu(Fragment fragmentOptionMenu) { this.fragmentOptionMenu = fragmentOptionMenu; }

    void setFragment2OptionMenu(Fragment fragment2OptionMenu) { this.fragment2OptionMenu = fragment2OptionMenu; }

    void setFragment3OptionMenu(Fragment fragment3OptionMenu) { this.fragment3OptionMenu = fragment3OptionMenu; }

    void setFragment4OptionMenu(Fragment fragment4OptionMenu) { this.fragment4OptionMenu = fragment4OptionMenu; }

    void setFragmentFilterButton(Fragment fragmentFilterButton) { this.fragmentFilterButton = fragmentFilterButton; }

    void setFragment2FilterButton(Fragment fragment2FilterButton) { this.fragment2FilterButton = fragment2FilterButton; }

    void setFragment3FilterButton(Fragment fragment3FilterButton) { this.fragment3FilterButton = fragment3FilterButton; }

    void setFragment4FilterButton(Fragment fragment4FilterButton) { this.fragment4FilterButton = fragment4FilterButton; }

    /**
     * Accepts any int, including 0, which is the value the constructor gives all four icon slots.
     */
    void setToolbarIconID(int toolbarIconID) { this.toolbarIconID = toolbarIconID; }

    void setToolbar2IconID(int toolbar2IconID) { this.toolbar2IconID = toolbar2IconID; }

    void setToolbar3IconID(int toolbar3IconID) { this.toolbar3IconID = toolbar3IconID; }

    void setToolbar4IconID(int toolbar4IconID) { this.toolbar4IconID = toolbar4IconID; }

    void setFontToolbarIconID(Typeface fontToolbarIconID) { this.fontToolbarIconID = fontToolbarIconID; }

    void setFontToolbar2IconID(Typeface fontToolbar2IconID) { this.fontToolbar2IconID = fontToolbar2IconID; }

    void setFontToolbar3IconID(Typeface fontToolbar3IconID) { this.fontToolbar3IconID = fontToolbar3IconID; }

    void setFontToolbar4IconID(Typeface fontToolbar4IconID) { this.fontToolbar4IconID = fontToolbar4IconID; }

    /**
     * Takes no argument and only sets true; no method in this class sets the flag back to false.
     */
    void setFragment2Option() { this.fragment2Option = true; }

    void setFragment3Option() { this.fragment3Option = true; }

    void setFragment4Option() { this.fragment4Option = true; }

    /**
     * Stores the Boolean as given, null included.
     */
    void setShowTabbar(Boolean showTabbar) { this.showTabbar = showTabbar; }

    /**
     * setFont and getFont are public, while the other accessors are package-private and so
     * reachable only from com.drarorio.android.blu.
     */
    public void setFont(Typeface font) {this.font = font;}

    /**
     * Unlike the option flags, these setters take the value, so a search can be marked active and
     * later inactive again.
     */
    void setFragment1SearchActive(Boolean fragment1SearchActive) { this.fragment1SearchActive = fragment1SearchActive; }

    void setFragment2SearchActive(Boolean fragment2SearchActive) { this.fragment2SearchActive = fragment2SearchActive; }

    void setFragment3SearchActive(Boolean fragment3SearchActive) { this.fragment3SearchActive = fragment3SearchActive; }

    void setFragment4SearchActive(Boolean fragment4SearchActive) { this.fragment4SearchActive = fragment4SearchActive; }

    void setFragment1FilterButtonActive(Boolean fragment1FilterButtonActive) { this.fragment1FilterButtonActive = fragment1FilterButtonActive; }

    void setFragment2FilterButtonActive(Boolean fragment2FilterButtonActive) { this.fragment2FilterButtonActive = fragment2FilterButtonActive; }

    void setFragment3FilterButtonActive(Boolean fragment3FilterButtonActive) { this.fragment3FilterButtonActive = fragment3FilterButtonActive; }

    void setFragment4FilterButtonActive(Boolean fragment4FilterButtonActive) { this.fragment4FilterButtonActive = fragment4FilterButtonActive; }

    /**
     * One-way like the option flags: once a slot is marked empty it stays true for the life of
     * this instance.
     */
    void setFragment1DataEmpty() { this.fragment1DataEmpty = true; }

    void setFragment2DataEmpty() { this.fragment2DataEmpty = true; }

    void setFragment3DataEmpty() { this.fragment3DataEmpty = true; }

    void setFragment4DataEmpty() { this.fragment4DataEmpty = true; }

    /**
     * A single flag shared by all four slots rather than one per slot.
     */
    void setFragmentCalenderSearchActive(Boolean fragmentCalenderSearchActive) { this.fragmentCalenderSearchActive = fragmentCalenderSearchActive; }

    /**
     * Stores the loader that getImageLoader returns; before this call that getter returns null.
     */
    void setImageLoader(ImageLoader imageLoader) { this.imageLoader = imageLoader; }

    void setDownloadViewReloaded(boolean downloadViewReloaded) { this.downloadViewReloaded = downloadViewReloaded; }

    /**
     * Keeps only the most recent adapter; a later call overwrites the earlier reference.
     */
    void setCurrentListAdapter(ListAdapter currentListAdapter) { this.currentListAdapter = currentListAdapter; }

    void setDownloadViewHolder(ListAdapter.ViewHolder downloadViewHolder) { this.downloadViewHolder = downloadViewHolder; }

    void setCurrentStaggeredGridAdapter(StaggeredGridAdapter currentStaggeredGridAdapter) { this.currentStaggeredGridAdapter = currentStaggeredGridAdapter; }

    void setDownloadCollectionViewHolder(StaggeredGridHolder downloadCollectionViewHolder) { this.downloadCollectionViewHolder = downloadCollectionViewHolder; }

    void setDownloadJSONObject(JSONObject downloadJSONObject) { this.downloadJSONObject = downloadJSONObject; }

    /**
     * Replaces the whole array, so references callers took earlier from
     * getArrayOfDownloadedObjects no longer match the stored one.
     */
    void setArrayOfDownloadedObjects(JSONArray arrayOfDownloadedObjects) { this.arrayOfDownloadedObjects = arrayOfDownloadedObjects; }

    void setArrayOfFavouriteObjects(JSONArray arrayOfFavouriteObjects) { this.arrayOfFavouriteObjects = arrayOfFavouriteObjects; }

    void setScannerjsonObject(JSONObject scannerjsonObject) { this.scannerjsonObject = scannerjsonObject; }

    void setScannerInterface(String scannerInterface) { this.scannerInterface = scannerInterface; }

    /**
     * Overwrites the empty string the constructor set; null is accepted as well.
     */
    void setScannerParameter(String scannerParameter) { this.scannerParameter = scannerParameter; }

    /**
     * Null until this setter runs, since the constructor does not create a CameraUpdate.
     */
    void setCameraUpdate(CameraUpdate cameraUpdate) { this.cameraUpdate = cameraUpdate; }

    String getPushServerURL() {
        return pushServerURL;
    }

    /**
     * Returns the static value computed when the class was initialized, so every instance gives
     * the same ID.
     */
    String getDeviceId() {
        return deviceId;
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * Null when the package lookup in the constructor threw.
     */
    String getVersionName() {
        return versionName;
    }

    /**
     * Returns 0 until setDisplayWidth has been called.
     */
    int getDisplayWidth() {
        return displayWidth;
    }

    String getCurrentAppAuthcode() {
        return currentAppAuthcode;
    }

    JSONObject getJsonLayoutConfig() {
        return jsonLayoutConfig;
    }

    String getCssH1StyleString() {
        return cssH1StyleString;
    }

    String getFontH1() {
        return fontH1;
    }

    String getCssBodyStyleString() {
        return cssBodyStyleString;
    }

    String getFontBody() {
        return fontBody;
    }

    String getCssButtonStyleString() {
        return cssButtonStyleString;
    }

    JSONArray getJsonContentConfigArray() { return jsonContentConfigArray; }

    /**
     * Never null on a new instance because the constructor stores an empty Fragment; it becomes
     * null only if setCurrentFragment is given null.
     */
    Fragment getCurrentFragment() { return currentFragment; }

    /**
     * Null until setFragment1 runs; the same holds for the other three numbered fragment getters.
     */
    Fragment getFragment1() { return fragment1; }

    Fragment getFragment2() { return fragment2; }

    Fragment getFragment3() { return fragment3; }

    Fragment getFragment4() { return fragment4; }

    JSONObject getFragment1jsonObject() { return fragment1jsonObject; }

    JSONObject getFragment2jsonObject() { return fragment2jsonObject; }

    JSONObject getFragment3jsonObject() { return fragment3jsonObject; }

    JSONObject getFragment4jsonObject() { return fragment4jsonObject; }

    JSONObject getFragment1jsonOptionObject() { return fragment1jsonOptionObject; }

    JSONObject getFragment2jsonOptionObject() { return fragment2jsonOptionObject; }

    JSONObject getFragment3jsonOptionObject() { return fragment3jsonOptionObject; }

    JSONObject getFragment4jsonOptionObject() { return fragment4jsonOptionObject; }

    String getFragment1Interface() { return fragment1Interface; }

    String getFragment2Interface() { return fragment2Interface; }

    String getFragment3Interface() { return fragment3Interface; }

    String getFragment4Interface() { return fragment4Interface; }

    String getFragment1SearchInterface() { return fragment1SearchInterface; }

    String getFragment2SearchInterface() {
        return fragment2SearchInterface;
    }

    String getFragment3SearchInterface() {
        return fragment3SearchInterface;
    }

    String getFragment4SearchInterface() {
        return fragment4SearchInterface;
    }

    String getFragment1SearchInterfaceParameter() {
        return fragment1SearchInterfaceParameter;
    }

    String getFragment2SearchInterfaceParameter() {
        return fragment2SearchInterfaceParameter;
    }

    String getFragment3SearchInterfaceParameter() {
        return fragment3SearchInterfaceParameter;
    }

    String getFragment4SearchInterfaceParameter() {
        return fragment4SearchInterfaceParameter;
    }

    String getFragment1SearchFilterButtonTitle() {
        return fragment1SearchFilterButtonTitle;
    }

    String getFragment2SearchFilterButtonTitle() {
        return fragment2SearchFilterButtonTitle;
    }

    String getFragment3SearchFilterButtonTitle() {
        return fragment3SearchFilterButtonTitle;
    }

    String getFragment4SearchFilterButtonTitle() {
        return fragment4SearchFilterButtonTitle;
    }

    String getFragment1SearchFilterButtonCSS() {
        return fragment1SearchFilterButtonCSS;
    }

    String getFragment2SearchFilterButtonCSS() {
        return fragment2SearchFilterButtonCSS;
    }

    String getFragment3SearchFilterButtonCSS() {
        return fragment3SearchFilterButtonCSS;
    }

    String getFragment4SearchFilterButtonCSS() {
        return fragment4SearchFilterButtonCSS;
    }

    JSONObject getFragment1EmptyJsonObject() {
        return fragment1EmptyJsonObject;
    }

    JSONObject getFragment2EmptyJsonObject() {
        return fragment2EmptyJsonObject;
    }

    JSONObject getFragment3EmptyJsonObject() {
        return fragment3EmptyJsonObject;
    }

    JSONObject getFragment4EmptyJsonObject() {
        return fragment4EmptyJsonObject;
    }

    Fragment getFragmentOptionMenu() {
        return fragmentOptionMenu;
    }

    Fragment getFragment2OptionMenu() {
        return fragment2OptionMenu;
    }

    Fragment getFragment3OptionMenu() {
        return fragment3OptionMenu;
    }

    Fragment getFragment4OptionMenu() {
        return fragment4OptionMenu;
    }

    Fragment getFragmentFilterButton() {
        return fragmentFilterButton;
    }

    Fragment getFragment2FilterButton() {
        return fragment2FilterButton;
    }

    Fragment getFragment3FilterButton() {
        return fragment3FilterButton;
    }

    Fragment getFragment4FilterButton() {
        return fragment4FilterButton;
    }

    /**
     * Returns the view found in the constructor, or null if the layout had no toolbar ID at that
     * time.
     */
    Toolbar getToolbar() {
        return toolbar;
    }

    TextView getToolbarTitle() {
        return toolbarTitle;
    }

    ImageView getToolbarLogo() {
        return mToolbarLogo;
    }

    TextView getToolbarButton() {
        return mToolbarButton;
    }

    TextView getToolbarButtonThemify() {
        return mToolbarButtonThemify;
    }

    Button getToolbarOptionMenuButton() {
        return mToolbarOptionMenuButton;
    }

    Button getToolbarReloadButton() {
        return mToolbarReloadButton;
    }

    Button getToolbarBackButton() {
        return mToolbarBackButton;
    }

    Button getToolbarLoadApplistButton() {
        return mToolbarLoadApplistButton;
    }

    Button getFullscreenOptionMenuButton() {
        return fullscreenOptionMenuButton;
    }

    Button getFullscreenReloadButton() {
        return fullscreenReloadButton;
    }

    /**
     * Returns 0 until setToolbarIconID stores another value.
     */
    int getToolbarIconID() {
        return toolbarIconID;
    }

    int getToolbar2IconID() {
        return toolbar2IconID;
    }

    int getToolbar3IconID() {
        return toolbar3IconID;
    }

    int getToolbar4IconID() {
        return toolbar4IconID;
    }

    Typeface getFontToolbarIconID() {
        return fontToolbarIconID;
    }

    Typeface getFontToolbar2IconID() {
        return fontToolbar2IconID;
    }

    Typeface getFontToolbar3IconID() {
        return fontToolbar3IconID;
    }

    Typeface getFontToolbar4IconID() {
        return fontToolbar4IconID;
    }

    /**
     * Never null: the constructor stores false and the only setter stores true; the same holds for
     * slots 3 and 4.
     */
    Boolean getFragment2Option() {
        return fragment2Option;
    }

    Boolean getFragment3Option() {
        return fragment3Option;
    }

    Boolean getFragment4Option() {
        return fragment4Option;
    }

    LinearLayout getTabbar() {
        return mTabbar;
    }

    RelativeLayout getTabbarMenu1() {
        return mTabbarMenu1;
    }

    RelativeLayout getTabbarMenu2() {
        return mTabbarMenu2;
    }

    RelativeLayout getTabbarMenu3() {
        return mTabbarMenu3;
    }

    RelativeLayout getTabbarMenu4() {
        return mTabbarMenu4;
    }

    Space getSpaceTabbarMenu1() {
        return mSpaceTabbarMenu1;
    }

    Space getSpaceTabbarMenu2() {
        return mSpaceTabbarMenu2;
    }

    Space getSpaceTabbarMenu3() {
        return mSpaceTabbarMenu3;
    }

    /**
     * Can return null if setShowTabbar was given null, so callers should avoid unboxing it
     * blindly.
     */
    Boolean getShowTabbar() {
        return showTabbar;
    }

    public Typeface getFont() {
        return font;
    }

    RelativeLayout getSearchbar(){ return searchbar; }

    RelativeLayout getRelativeLayoutSearchbar() { return relativeLayoutSearchbar; }

    EditText getEditTextSearch() { return editTextSearch; }

    TextView getTextViewCancel() { return textViewCancel; }

    /**
     * Returns the input-method service obtained in the constructor.
     */
    InputMethodManager getImm() { return imm; }

    /**
     * Never null on a new instance, since the constructor sets false; a setter given null changes
     * that.
     */
    Boolean getFragment1SearchActive() {
        return fragment1SearchActive;
    }

    Boolean getFragment2SearchActive() {
        return fragment2SearchActive;
    }

    Boolean getFragment3SearchActive() {
        return fragment3SearchActive;
    }

    Boolean getFragment4SearchActive() {
        return fragment4SearchActive;
    }

    RelativeLayout getFilterButton() { return filterButton; }

    TextView getFilterButtonText() { return filterButtonText; }

    Boolean getFragment1FilterButtonActive() { return fragment1FilterButtonActive; }

    Boolean getFragment2FilterButtonActive() { return fragment2FilterButtonActive; }

    Boolean getFragment3FilterButtonActive() { return fragment3FilterButtonActive; }

    Boolean getFragment4FilterButtonActive() { return fragment4FilterButtonActive; }

    /**
     * Never null: each data-empty flag starts false and its setter only assigns true.
     */
    Boolean getFragment1DataEmpty() { return fragment1DataEmpty; }

    Boolean getFragment2DataEmpty() { return fragment2DataEmpty; }

    Boolean getFragment3DataEmpty() { return fragment3DataEmpty; }

    Boolean getFragment4DataEmpty() { return fragment4DataEmpty; }

    /**
     * One flag for all slots, false until setFragmentCalenderSearchActive changes it.
     */
    Boolean getFragmentCalenderSearchActive() { return fragmentCalenderSearchActive; }

    /**
     * Null until setImageLoader has been called.
     */
    ImageLoader getImageLoader() { return imageLoader; }

    /**
     * Always the options object built in the constructor, since no setter replaces it.
     */
    DisplayImageOptions getDisplayImageOptions() { return displayImageOptions; }

    LinearLayout getProgressBar() { return progressBar; }

    DownloadManager getDownloadManager() { return downloadManager; }

    /**
     * Returns the live map, not a copy, so puts and removes by any caller affect all others.
     */
    HashMap<String, Long> getHashMapOfDownloadingIDs() { return hashMapOfDownloadingIDs; }

    /**
     * Primitive boolean, so unlike the boxed flags it can never be null.
     */
    boolean getDownloadViewReloaded() { return downloadViewReloaded; }

    ListAdapter getCurrentListAdapter() { return currentListAdapter; }

    ListAdapter.ViewHolder getDownloadViewHolder() { return downloadViewHolder; }

    StaggeredGridAdapter getCurrentStaggeredGridAdapter() { return currentStaggeredGridAdapter; }

    StaggeredGridHolder getDownloadCollectionViewHolder() { return downloadCollectionViewHolder; }

    JSONObject getDownloadJSONObject() { return downloadJSONObject; }

    /**
     * Returns the stored array itself; appending to it changes the shared state directly.
     */
    JSONArray getArrayOfDownloadedObjects() { return arrayOfDownloadedObjects; }

    JSONArray getArrayOfFavouriteObjects() { return arrayOfFavouriteObjects; }

    JSONObject getScannerjsonObject() { return scannerjsonObject; }

    String getScannerInterface() { return scannerInterface; }

    /**
     * Returns an empty string, not null, until setScannerParameter stores another value.
     */
    String getScannerParameter() { return scannerParameter; }

    CameraUpdate getCameraUpdate() { return cameraUpdate; }

    /**
     * No setter exists and the field is assigned only in the constructor, so callers add push
     * templates by changing the returned array itself.
     */
    JSONArray getArrayOfPushTemplates() { return arrayOfPushTemplates; }

    /**
     * Returns the compile-time constant, not the runtime value from getCurrentAppAuthcode.
     */
    String getAuthcode() { return AUTHCODE; }

    /**
     * Returns the TRACKING_ID constant unchanged.
     */
    String getTrackingID() { return TRACKING_ID; }
}
