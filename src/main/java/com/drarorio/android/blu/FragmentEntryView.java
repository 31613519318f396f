/*
 * Shows an entry as a bottom sheet: two images from URLs passed in the arguments, a header, and up
 * to four buttons styled from the shared layout config. The constructor takes the view model
 * scoped to MainActivity, onCreateView reads the arguments into fields, and onViewCreated then
 * uses them together with the view model's layout config, CSS string and content config array.
 * Each button's label and click action come from the content config entry whose "type" names that
 * button. The shared progress bar is hidden once the view has been built.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Objects;

import org.json.JSONException;

public class FragmentEntryView extends BottomSheetDialogFragment {

    private String picture;
    private GlobalMethods globalMethods;
    private GlobalViewModel globalViewModel;
    private String picture_primary;
    private String headerTitle;
    private String headerTextButtonRight;

    /**
     * The view model is taken from the activity returned by MainActivity.getMainActivityInstance,
     * so this fragment reads the same layout config, image loader and progress bar as
     * FragmentList; that activity instance must exist before the fragment is constructed.
     */
    public FragmentEntryView() {
        globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
        globalMethods = new GlobalMethods();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A fragment created without arguments fails here with a NullPointerException; a missing
        // key only leaves its field null.
        Bundle lArgs = getArguments();
        picture = Objects.requireNonNull(lArgs).getString("picture");
        picture_primary= lArgs.getString("picture_primary");
        headerTitle = lArgs.getString("header_title");
        headerTextButtonRight = lArgs.getString("header_textbutton_right");

        return inflater.inflate(R.layout.fragment_entry_view, container, false);

    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {

        if (getView() != null) {

            // Only the first seven characters, "#RRGGBB", are parsed, so "#FFFFFF80" gives white;
            // an empty value keeps the background from the layout.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals("")) {
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0,7)));
            }

            globalMethods.setHeaderTitleAndButton(headerTitle, headerTextButtonRight);

            ImageView backgroundImage = rootView.findViewById(R.id.backgroundImage);
            // Both images go through the one shared image loader with the same options: picture
            // fills the background image and picture_primary the foreground one.
            globalViewModel.getImageLoader().displayImage(
                    picture,
                    backgroundImage,
                    globalViewModel.getDisplayImageOptions()
            );

            ImageView primaryImage = rootView.findViewById(R.id.primaryImage);
            globalViewModel.getImageLoader().displayImage(
                    picture_primary,
                    primaryImage,
                    globalViewModel.getDisplayImageOptions()
            );

            Button button1 = rootView.findViewById(R.id.button1);
            Button button2 = rootView.findViewById(R.id.button2);
            Button button3 = rootView.findViewById(R.id.button3);
            Button button4 = rootView.findViewById(R.id.button4);

            // The casts require each button's background in the layout to be a GradientDrawable;
            // any other drawable throws a ClassCastException here.
            GradientDrawable gradientButton1 = (GradientDrawable) button1.getBackground();
            GradientDrawable gradientButton2 = (GradientDrawable) button2.getBackground();
            GradientDrawable gradientButton3 = (GradientDrawable) button3.getBackground();
            GradientDrawable gradientButton4 = (GradientDrawable) button4.getBackground();

            // Unlike the other keys, button_background_color is read without an empty check, so
            // the config must hold at least "#RRGGBB"; any alpha digits after that are handled
            // further down.
            gradientButton1.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            gradientButton2.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            gradientButton3.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            gradientButton4.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));

            // Stroke width is button_line_size times three, so "2" gives 6 px; the value must be
            // an integer string, and button_line_color must then hold at least seven characters.
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_size").equals("")) {
                gradientButton1.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                gradientButton2.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                gradientButton3.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                gradientButton4.setStroke(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
            }

            // Corner radius is also scaled by three: "5" gives 15 px.
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_radius").equals("")) {
                gradientButton1.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                gradientButton2.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                gradientButton3.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                gradientButton4.setCornerRadius(Integer.valueOf(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
            }

            // Example: "#FFFFFF80" has nine characters, parseColor reads FF as alpha and 80 as
            // blue, so the drawables get alpha 128 of 255; a seven-character colour keeps them
            // fully opaque.
            if (globalViewModel.getJsonLayoutConfig().optString("button_background_color").length() > 7) {
                // Parsed as #AARRGGBB, the trailing two hex digits end up in the blue channel
                int alpha = Color.blue(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color")));
                gradientButton1.setAlpha(alpha);
                gradientButton2.setAlpha(alpha);
                gradientButton3.setAlpha(alpha);
                gradientButton4.setAlpha(alpha);
            }

            button1.refreshDrawableState();
            button2.refreshDrawableState();
            button3.refreshDrawableState();
            button4.refreshDrawableState();

            // The CSS style runs after the colours, strokes and radius are set, so whatever setCSS
            // changes lands on top of them.
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button1, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button2, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button3, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button4, getContext());

            // Each content config entry whose type is button1 to button4 makes that button
            // visible, sets its "name" as label and binds a listener built from the whole entry.
            // Other types are skipped, a button without an entry keeps the visibility the layout
            // gives it, and when two entries have the same type the later one wins.
            for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                try {
                    switch (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type")) {
                        case "button1":
                            button1.setVisibility(View.VISIBLE);
                            button1.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button1.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;
                        case "button2":
                            button2.setVisibility(View.VISIBLE);
                            button2.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button2.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;
                        case "button3":
                            button3.setVisibility(View.VISIBLE);
                            button3.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button3.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;
                        case "button4":
                            button4.setVisibility(View.VISIBLE);
                            button4.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button4.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Hidden as the last step, after every button has been set up.
            globalViewModel.getProgressBar().setVisibility(View.GONE);
        }

    }

}
