/*
 * Loads the events once in onViewCreated, chooses a starting day and then redraws the whole month
 * grid and event list through showCalendar on every month step or day tap. month holds the shown
 * month and selectedDate the marked day as a yyyy-MM-dd string, compared directly with the first
 * ten characters of each event's date. shownIndexes links list rows back to positions in
 * jsonContentArray, so a click reports the event's place in the full array even when the list is
 * filtered.
 */
package com.drarorio.android.blu;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calendar screen (CBCalendarView): a month view whose days with events are marked, and below it
 * the events of the chosen day (or, during a search, all loaded events). Events come from the
 * interface as a JSON array; each has a "date" field "yyyy-MM-dd" (optionally followed by a time).
 */
public class FragmentCalendar extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {
    private GlobalMethods globalMethods = new GlobalMethods();
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    /**
     * Locale.US keeps the digits ASCII, so formatted days match the server's date strings on any
     * device.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private String headerTextButtonRight;
    private String headerTitle;
    private String interfaceLink;
    private String interfaceParameter;
    private String css;
    private String weekdays;
    /**
     * Starts empty, so hasEvents and showEvents work before the answer arrives.
     */
    private JSONArray jsonContentArray = new JSONArray();
    // Index in jsonContentArray of each shown list row
    private List<Integer> shownIndexes = new ArrayList<>();
    /**
     * Stays null until the first answer; onSuccess only picks a day while it is null.
     */
    private String selectedDate;
    /**
     * Only its year and month matter for the grid; selectDate moves it to the chosen day.
     */
    private Calendar month = Calendar.getInstance();
    private TextView monthTextView;
    private LinearLayout daysLayout;
    private ListView listView;

    public JSONArray getJSONContentArray() {
        return this.jsonContentArray;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Every field defaults to "", and getString(key, "") also gives "" for a missing key, so
        // later trim, split and concatenation do not meet null.
        this.interfaceLink = "";
        this.interfaceParameter = "";
        this.headerTitle = "";
        this.headerTextButtonRight = "";
        this.css = "";
        this.weekdays = "";
        if (getArguments() != null) {
            this.interfaceLink = getArguments().getString("interface", "");
            this.interfaceParameter = getArguments().getString("interface_parameter", "");
            this.headerTitle = getArguments().getString("header_title", "");
            this.headerTextButtonRight = getArguments().getString("header_textbutton_right", "");
            this.css = getArguments().getString("css", "");
            this.weekdays = getArguments().getString("weekdays", "");
        }
        return layoutInflater.inflate(R.layout.fragment_calendar, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        this.monthTextView = view.findViewById(R.id.calendar_month);
        this.daysLayout = view.findViewById(R.id.calendar_days);
        this.listView = view.findViewById(R.id.list);
        this.listView.setOnItemClickListener(this);
        view.findViewById(R.id.calendar_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add clamps the day of month when needed, e.g. day 31 moved into a
                // 30-day month becomes 30; the grid uses only year and month.
                FragmentCalendar.this.month.add(Calendar.MONTH, -1);
                FragmentCalendar.this.showCalendar();
            }
        });
        view.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentCalendar.this.month.add(Calendar.MONTH, 1);
                FragmentCalendar.this.showCalendar();
            }
        });
        this.globalMethods.setHeaderTitleAndButton(this.headerTitle, this.headerTextButtonRight);
        String link = this.interfaceLink + this.globalMethods.getInterfaceParameterString(this.interfaceParameter);
        Log.i("_interfaceLink", "FragmentCalendar: " + link);
        // showCalendar runs only on success; on failure the progress bar is hidden and the grid is
        // not drawn.
        new AsyncHttpClient().get(link, new JsonArrayResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                FragmentCalendar.this.jsonContentArray = response;
                if (FragmentCalendar.this.selectedDate == null) {
                    // Heute, oder das Datum des ersten Termins, wenn heute keiner ist
                    FragmentCalendar.this.selectDate(FragmentCalendar.this.dateFormat.format(new Date()));
                    // Today is kept when it has an event or nothing was loaded; otherwise the day
                    // of the first entry in array order is chosen, not necessarily the earliest.
                    if (!FragmentCalendar.this.hasEvents(FragmentCalendar.this.selectedDate) && response.length() > 0) {
                        FragmentCalendar.this.selectDate(FragmentCalendar.this.getEventDate(0));
                    }
                }
                FragmentCalendar.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
                // The answer can arrive after the view is gone; then only the data is stored.
                if (FragmentCalendar.this.getView() != null) {
                    FragmentCalendar.this.showCalendar();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
                FragmentCalendar.this.globalViewModel.getProgressBar().setVisibility(View.GONE);
            }
        });
    }

    private String getEventDate(int index) {
        // A non-object entry or missing field gives ""; longer values are cut to ten characters,
        // so "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd".
        String date = this.jsonContentArray.optJSONObject(index) == null ? "" : this.jsonContentArray.optJSONObject(index).optString("date");
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    private boolean hasEvents(String date) {
        // A linear scan; addCell calls it for every day cell, so one redraw costs days times
        // events.
        for (int i = 0; i < this.jsonContentArray.length(); i++) {
            if (getEventDate(i).equals(date)) {
                return true;
            }
        }
        return false;
    }

    private void selectDate(String date) {
        this.selectedDate = date;
        try {
            // If parsing fails, selectedDate is still set but the shown month stays as it was.
            this.month.setTime(this.dateFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] getWeekdayNames() {
        // The custom list is used only with exactly seven comma-separated names, Monday first;
        // "Mo,Di,,,,," splits into two parts because trailing empty parts are dropped, so it falls
        // back to the device names.
        if (!this.weekdays.trim().equals("") && this.weekdays.split(",").length == 7) {
            return this.weekdays.split(",");
        }
        // Wochentage des Gerätes, beginnend mit Montag
        String[] names = new DateFormatSymbols().getShortWeekdays();
        // getShortWeekdays is indexed by the Calendar constants 1 to 7 with index 0 unused, so the
        // names are reordered from Sunday-first to Monday-first.
        return new String[]{names[Calendar.MONDAY], names[Calendar.TUESDAY], names[Calendar.WEDNESDAY], names[Calendar.THURSDAY], names[Calendar.FRIDAY], names[Calendar.SATURDAY], names[Calendar.SUNDAY]};
    }

    private void showCalendar() {
        // The month title uses the device locale, unlike the fixed-locale day keys.
        this.monthTextView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(this.month.getTime()));
        this.daysLayout.removeAllViews();
        LinearLayout row = addRow();
        for (String name : getWeekdayNames()) {
            addCell(row, name.trim(), null);
        }
        // A clone, so walking the days leaves month untouched.
        Calendar day = (Calendar) this.month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Wochen beginnen mit Montag
        int offset = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int cells = offset + day.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The last week is filled up to seven cells, so each day stands in its weekday's column
        for (int i = 0; i < cells || i % 7 != 0; i++) {
            if (i % 7 == 0) {
                row = addRow();
            }
            if (i < offset || i >= cells) {
                addCell(row, "", null);
            } else {
                // Setting the day before formatting makes each cell's tag the exact yyyy-MM-dd key
                // of that day.
                day.set(Calendar.DAY_OF_MONTH, i - offset + 1);
                addCell(row, String.valueOf(i - offset + 1), this.dateFormat.format(day.getTime()));
            }
        }
        // The list is refreshed with the grid, so it always follows selectedDate.
        showEvents();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        this.daysLayout.addView(row);
        return row;
    }

    /**
     * A null date marks a weekday heading or a blank filler cell: it gets no tag, marker,
     * highlight or click handler.
     */
    private void addCell(LinearLayout row, String text, final String date) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 12, 0, 12);
        // Width 0 with weight 1 splits each row into seven equal columns.
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (date == null) {
            return;
        }
        cell.setTag(date);
        if (hasEvents(date)) {
            cell.setTypeface(null, Typeface.BOLD);
            // A bullet is appended to each day that has at least one event.
            cell.setText(text + "\u2022");
        }
        if (date.equals(this.selectedDate)) {
            cell.setBackgroundColor(Color.LTGRAY);
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedDate is set directly instead of through selectDate, since the tapped day
                // already lies in the shown month.
                FragmentCalendar.this.selectedDate = date;
                FragmentCalendar.this.showCalendar();
            }
        });
    }

    private void showEvents() {
        List<Map<String, String>> rows = new ArrayList<>();
        // Cleared and filled together with rows, so adapter position i maps to
        // shownIndexes.get(i).
        this.shownIndexes.clear();
        for (int i = 0; i < this.jsonContentArray.length(); i++) {
            JSONObject event = this.jsonContentArray.optJSONObject(i);
            // Während der Suche werden alle geladenen Termine (die Suchergebnisse) gezeigt
            if (event != null && (this.globalViewModel.getFragmentCalenderSearchActive() || getEventDate(i).equals(this.selectedDate))) {
                Map<String, String> rowMap = new HashMap<>();
                rowMap.put("name", event.optString("name"));
                rowMap.put("subtitle", event.optString("subtitle"));
                rows.add(rowMap);
                this.shownIndexes.add(i);
            }
        }
        // Reihenfolge wie im Grid: subtitle vor title, da "title" in "subtitle" enthalten ist
        String[] subtitleCss = this.globalMethods.getCSSString("subtitle", this.css);
        final String subtitleStyle = subtitleCss[0];
        // The second element of the subtitle lookup is what gets searched for the title style.
        final String titleStyle = this.globalMethods.getCSSString("title", subtitleCss[1])[0];
        this.listView.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The styles are applied on every bind, including recycled views; an empty style
                // leaves the default look.
                View view = super.getView(position, convertView, parent);
                if (!titleStyle.equals("")) {
                    FragmentCalendar.this.globalMethods.setCSS(titleStyle, view.findViewById(android.R.id.text1), parent.getContext());
                }
                if (!subtitleStyle.equals("")) {
                    FragmentCalendar.this.globalMethods.setCSS(subtitleStyle, view.findViewById(android.R.id.text2), parent.getContext());
                }
                return view;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.globalMethods.onListItemClickGlobal(this.shownIndexes.get(position));
    }
}
