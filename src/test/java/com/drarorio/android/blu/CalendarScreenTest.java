/*
 * Drives the calendar tab, whose fragment tag is t4_root, through Robolectric. It checks the
 * weekday header, the event list for the chosen day, switching days and months, and the events
 * request made by the search field. It also opens an event's detail and verifies that each day
 * cell lines up under its weekday's header column across several months.
 */
package com.drarorio.android.blu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import stubs.StubServer;

/** The calendar tab: events by day with the configured weekday names, picking a day, search, event click. */
public class CalendarScreenTest extends AppTestBase {

    private String detailHtml() {
        // The detail view exists only once a FragmentDetail is current. Before that the method
        // returns an empty string, so waitFor can poll it safely.
        View view = model().getCurrentFragment() instanceof FragmentDetail ? model().getCurrentFragment().getView() : null;
        LoadDataWithBaseURL data = view == null ? null : shadowOf((WebView) view.findViewById(R.id.detailContent)).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    @Test
    public void showsEventsByDayPicksADaySearchesAndOpensAnEvent() throws Exception {
        launchApp();
        activity.onTabbarMenu4Click(null);
        waitForRows("t4_root");
        View calendar = model().getCurrentFragment().getView();
        ViewGroup days = calendar.findViewById(R.id.calendar_days);
        // The first child of calendar_days is the weekday header row, and texts gives one line per
        // visible label.
        assertEquals("Mo\nTu\nWe\nTh\nFr\nSa\nSu\n", texts(days.getChildAt(0)));
        assertEquals("Open day\nMain hall\n", texts(list()));

        // Day cells are tagged with their ISO date, for example "2024-05-31", which is the form
        // LocalDate.toString produces. If the target day lies in the next month, that month is
        // shown first.
        String inThreeDays = LocalDate.now().plusDays(3).toString();
        if (days.findViewWithTag(inThreeDays) == null) {
            calendar.findViewById(R.id.calendar_next).performClick();
        }
        TextView day = days.findViewWithTag(inThreeDays);
        // A trailing bullet marks days that have events.
        assertTrue("marked: " + day.getText(), day.getText().toString().endsWith("\u2022"));
        day.performClick();
        assertEquals("Workshop\nRoom 2\n", texts(list()));

        activity.onSearchbarClick(null);
        model().getEditTextSearch().setText("Con");
        waitForRows("t4_root");
        // The typed text is sent to the server as a search parameter on the events request.
        assertTrue(StubServer.lastRequest("events").contains("search=Con"));
        assertEquals("Concert\nOpen air\n", texts(list()));
        // Cancelling the search brings back the chosen day's events, not the unfiltered list.
        activity.onCancelClick(null);
        waitForRows("t4_root");
        assertEquals("Workshop\nRoom 2\n", texts(list()));

        clickRow("Workshop");
        waitFor("event detail", () -> detailHtml().contains("Hands-on workshop."));
        // The detail keeps tab 4's fragment tag, so it opens within that tab.
        assertEquals("t4", model().getCurrentFragment().getTag());
    }

    @Test
    public void eachDayStandsInItsWeekdaysColumnAndTheChosenDaysEventsShowBelowTheMonth() throws Exception {
        launchApp();
        activity.onTabbarMenu4Click(null);
        waitForRows("t4_root");
        // the chosen day's event row shows whole below the month on the default screen
        assertTrue(list().getChildCount() > 0 && list().getChildAt(0).getBottom() <= list().getHeight());

        // three months, as a month may end on a Sunday
        View calendar = model().getCurrentFragment().getView();
        ViewGroup days = calendar.findViewById(R.id.calendar_days);
        for (int month = 0; month < 3; month++) {
            // Runs the pending layout after a month switch, so getLeft values are current.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup weekdays = (ViewGroup) days.getChildAt(0);
            for (int row = 1; row < days.getChildCount(); row++) {
                ViewGroup week = (ViewGroup) days.getChildAt(row);
                for (int cell = 0; cell < week.getChildCount(); cell++) {
                    View day = week.getChildAt(cell);
                    // Cells without a tag fill the grid before the month's first day and after its
                    // last day, so they are skipped.
                    if (day.getTag() != null) {
                        // getDayOfWeek runs from Monday = 1 to Sunday = 7, so subtracting 1 gives
                        // the header column 0 to 6. For example, a Sunday maps to column 6, "Su".
                        int column = LocalDate.parse((String) day.getTag()).getDayOfWeek().getValue() - 1;
                        assertEquals(day.getTag().toString(), weekdays.getChildAt(column).getLeft(), day.getLeft());
                    }
                }
            }
            // Advances one month, so the next pass checks another layout.
            calendar.findViewById(R.id.calendar_next).performClick();
        }
    }
}
