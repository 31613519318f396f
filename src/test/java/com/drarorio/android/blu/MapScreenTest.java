package com.drarorio.android.blu;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The map tab: its points from the interface, the option menu's own position and the location permission. */
public class MapScreenTest extends AppTestBase {

    @Test
    public void loadsPointsAndMovesToOwnPositionAfterPermission() throws Exception {
        launchApp();
        activity.onTabbarMenu3Click(null);
        waitFor("map points", () -> model().getCurrentFragment() instanceof FragmentMap
                && ((FragmentMap) model().getCurrentFragment()).getPoints().length() == 3);
        FragmentMap map = (FragmentMap) model().getCurrentFragment();
        assertEquals("Brandenburg Gate", map.getPoints().getJSONObject(0).getString("name"));
        assertEquals(View.GONE, model().getProgressBar().getVisibility());

        activity.onToolbarOptionMenuClick(null); // actionSetUserPosition
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{-1});
        assertTrue("the wish to move is kept", map.animate);

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0}); // animateToOwnLocation
        map.animate = false;
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0}); // showOwnLocation
        activity.onToolbarOptionMenuClick(null);
        // with the permission nothing is asked again; the map is never ready here, so the move waits for onMapReady
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertTrue(map.animate);
    }
}
