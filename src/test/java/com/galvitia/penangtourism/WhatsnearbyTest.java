/*
 * Exercises WhatsnearbyActivity in two modes: the map opened by the home screen's What's Nearby
 * button after a location grant, and the category grid reached through the home screen's guide
 * panel. Each test starts MyActivity through HomeScreenTest, waits for the places JSON under
 * "POI", opens the screen from the intent the home screen started, then clicks views and idles the
 * main looper. Pins are read from the static WhatsnearbyActivity.map and matched to places by
 * their coordinates in the places file, so assertions name place ids and pin colours. Expected
 * rows come from the same CMS files the screen reads, and a test that edits one restores it in
 * finally.
 */
package com.galvitia.penangtourism;

import static com.galvitia.penangtourism.AppTestSupport.idleUntil;
import static com.galvitia.penangtourism.AppTestSupport.readCmsFile;
import static com.galvitia.penangtourism.AppTestSupport.writeCmsFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.penangtourism.eCoupon.AllActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import utils.Globarvar;

/**
 * What's nearby (map mode, from the home screen's What's Nearby button after the location permission)
 * and the guide (grid mode, from Discover, Indulge and Explore), against the CMS stand-in's places.
 */
@RunWith(CmsTestRunner.class)
public class WhatsnearbyTest {

    /**
     * The simulated fix; WITHIN_5_KM and the 15 km set are the places within those radii of this
     * point.
     */
    private static final double LAT = 5.4141, LNG = 100.3288;
    /**
     * The latest home screen and What's Nearby screen; click, vis and text always act on screen.
     */
    private MyActivity home;
    private WhatsnearbyActivity screen;

    // ---------------------------------------------------------------- map

    @Test
    public void mapShowsCategoryPinsOnlyForPlacesWithinTheRadiusOfTheFix() throws Exception {
        openMap();
        // The camera must centre on the fix to within 1e-9 degrees.
        assertEquals(LAT, WhatsnearbyActivity.map.getCameraTarget().latitude, 1e-9);
        assertEquals(LNG, WhatsnearbyActivity.map.getCameraTarget().longitude, 1e-9);
        assertEquals(WITHIN_5_KM, pins());
    }

    @Test
    public void firstPlacesReplyAfterTheFixDrawsThePins() throws Exception {
        // With the cache emptied and the reply held, the pins can only come from the reply handled
        // after the fix.
        openMap(true);                               // waits for the pins
        assertEquals(WITHIN_5_KM, pins());
    }

    @Test
    public void categoryTabsHideAndShowTheirPins() throws Exception {
        openMap();
        click(R.id.tv_bot_discover);
        // Tapping Discover hides the red pins; the markers stay on the map, only invisible, so the
        // count is still 10.
        assertEquals("{2101=blue, 2102=blue, 2103=blue, 2104=blue}", pins());
        assertEquals(10, WhatsnearbyActivity.map.getMarkers().size());
        click(R.id.tv_bot_indulge);
        // Tapping Indulge hides the blue pins too, leaving none visible; tapping both tabs again
        // shows all ten.
        assertEquals("{}", pins());
        click(R.id.tv_bot_discover);
        click(R.id.tv_bot_indulge);
        assertEquals(WITHIN_5_KM, pins());
    }

    @Test
    public void radiusPanelSavesTheRadiusAndRedrawsThePinsKeepingHiddenTabs() throws Exception {
        openMap();
        click(R.id.tv_bot_indulge);
        click(R.id.img_Settings);
        assertEquals(View.VISIBLE, vis(R.id.rl_Radius));
        assertEquals("Current Radius : 5KM", text(R.id.tv_CurrentRadius));
        // Choosing 15 km closes the panel and saves "15KM"; the redraw adds green pins 2201 to
        // 2203 and keeps Indulge hidden, so no blue pin shows.
        click(R.id.ll_15);
        assertEquals(View.GONE, vis(R.id.rl_Radius));
        assertEquals("15KM", Globarvar.sharedPreferences.getString("CURRENT_RADIUS", ""));
        String reds = "2001=red, 2002=red, 2003=red, 2004=red, 2005=red, 2006=red";
        idleUntil(() -> pins().equals("{" + reds + ", 2201=green, 2202=green, 2203=green}"));

        // Reopening from home must show 13 markers, the 6 red, 4 blue and 3 green within 15 km, so
        // the saved radius is read back.
        screen.finish();
        home.findViewById(R.id.img_whatsnearby).performClick();   // the saved radius holds next time
        openScreen(shadowOf(home).getNextStartedActivity());
        // map is null until the new screen has drawn its own map.
        idleUntil(() -> WhatsnearbyActivity.map != null && WhatsnearbyActivity.map.getMarkers().size() == 13);
        click(R.id.img_Settings);
        assertEquals("Current Radius : 15KM", text(R.id.tv_CurrentRadius));
    }

    @Test
    public void markerTapShowsThePreviewCardWhichOpensThePlaceDetail() throws Exception {
        openMap();
        // The coupon list must include 2101 before the detail can show that place's coupon button.
        waitForCoupons();
        assertEquals(View.GONE, vis(R.id.img_close));   // Close shows only with the card, not over Back
        GoogleMap map = WhatsnearbyActivity.map;
        // Tapping the pin of place 2101 shows the preview card, with the place name and the Close
        // button.
        assertTrue(map.clickMarker(marker("2101")));
        assertEquals(View.VISIBLE, vis(R.id.rl_nextpage));
        assertEquals(View.VISIBLE, vis(R.id.img_close));
        assertEquals("Gurney Drive Hawker Centre", text(R.id.txt_status));
        click(R.id.img_close);
        assertEquals(View.GONE, vis(R.id.rl_nextpage));

        map.clickMarker(marker("2101"));
        // Tapping the card opens the detail page in place of the map page.
        click(R.id.rl_nextpage);
        assertEquals(View.VISIBLE, vis(R.id.rl_fourpage));
        assertEquals(View.GONE, vis(R.id.rl_firstpage));
        assertEquals("Gurney Drive Hawker Centre", text(R.id.txt_tittle_des));
        assertEquals("Food & Beverage", text(R.id.text_tittle4));
        assertEquals("Persiaran Gurney, 10250 George Town", text(R.id.txt_address));
        // the place has a coupon: the marker path shows its button as the list path does
        assertEquals(View.VISIBLE, vis(R.id.ll_withCoupon));
        click(R.id.btn_eCoupon);
        assertCouponOpened("2101");

        // Back from a detail opened on the map returns to the map page.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, vis(R.id.rl_firstpage));
        assertEquals(View.GONE, vis(R.id.rl_fourpage));
    }

    @Test
    public void markerDetailAfterAListDetailWithACouponShowsNoCouponButton() throws Exception {
        openMap();
        waitForCoupons();
        // A list detail with a coupon is opened first, so the marker detail below shows that the
        // coupon button does not carry over to a place without one.
        click(R.id.img_list);
        click(R.id.img_foodbeverage);
        openRow(0);                                  // Gurney Drive Hawker Centre, coupon 101
        assertEquals(View.VISIBLE, vis(R.id.ll_withCoupon));
        click(R.id.img_back4);
        click(R.id.img_back3);
        // The locator button returns from the list pages to the map.
        click(R.id.img_locator);

        WhatsnearbyActivity.map.clickMarker(marker("2001"));
        click(R.id.rl_nextpage);
        assertEquals("Khoo Kongsi", text(R.id.txt_tittle_des));
        assertEquals(View.GONE, vis(R.id.ll_withCoupon));
        assertEquals(View.VISIBLE, vis(R.id.img_directions));
    }

    // ---------------------------------------------------------------- guide

    @Test
    public void homeGuideButtonsOpenTheGridOnTheirTabAndTheTabsSwitchIt() throws Exception {
        int[] buttons = {R.id.img_discover, R.id.img_indulge, R.id.img_explore};
        int[] tabs = {R.id.tv_bot_discover_list, R.id.tv_bot_indulge_list, R.id.tv_bot_explore_list};
        // Each home button opens a new screen on its own grid with the map page hidden.
        for (int i = 0; i < 3; i++) {
            openGuide(buttons[i]);
            assertEquals(View.GONE, vis(R.id.rl_firstpage));
            assertGrid(i);
            screen.finish();
        }
        // After the loop, screen is the one opened from Explore; the order Discover, Explore,
        // Indulge makes every click switch from another tab.
        for (int i : new int[]{0, 2, 1}) {
            click(tabs[i]);
            assertGrid(i);
        }
    }

    @Test
    public void eachSubCategoryButtonListsItsPlacesWithThumbnails() throws Exception {
        openGuide(R.id.img_discover);
        JSONArray places = new JSONObject(readCmsFile("content/1436866062.json")).getJSONArray("Data");
        int[] tabs = {R.id.tv_bot_discover_list, R.id.tv_bot_indulge_list, R.id.tv_bot_explore_list};
        String[] categories = {"Discover", "Indulge", "Explore"};
        for (int b = 0; b < SUB_CATEGORIES.length; b++) {
            // Rows 0 to 7 of SUB_CATEGORIES are Discover, 8 to 15 Indulge, 16 to 22 Explore; for
            // example b = 12, Food & Beverage, gives tab 1.
            int tab = b < 8 ? 0 : b < 16 ? 1 : 2;
            click(tabs[tab]);
            click((Integer) SUB_CATEGORIES[b][0]);
            String title = (String) SUB_CATEGORIES[b][1];
            assertEquals(View.VISIBLE, vis(R.id.rl_thirdpage));
            assertEquals(title, text(R.id.text_tittle3));
            List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                // Category and Subcategory are split on ":-:" and only the part before the first
                // separator is compared with the tab and button titles.
                if (p.getString("Category").split(":-:")[0].equals(categories[tab])
                        && p.getString("Subcategory").split(":-:")[0].equals(title)) {
                    // A place with an empty thumbnail is expected to show the placeholder, marked
                    // so both lists compare as plain strings in order.
                    expected.add(p.getString("Name") + (p.getString("Image__thumbnail").isEmpty() ? " (placeholder)" : ""));
                }
            }
            ListView list = screen.findViewById(R.id.listview);
            for (int r = 0; r < list.getAdapter().getCount(); r++) {
                View row = list.getAdapter().getView(r, null, list);
                ImageView logo = row.findViewById(R.id.img_logo);
                // Each row's image is waited for before checking which drawable it got.
                idleUntil(() -> logo.getDrawable() != null);
                // The placeholder is recognised by the thumsnail resource it was created from.
                boolean placeholder = shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.thumsnail;
                shown.add(((TextView) row.findViewById(R.id.txt_tittle)).getText() + (placeholder ? " (placeholder)" : ""));
            }
            // A button with no places would make the comparison prove nothing, so each one must
            // list at least one.
            assertTrue(title, !expected.isEmpty());
            assertEquals(title, expected, shown);
            click(R.id.img_back3);
            assertEquals(View.VISIBLE, vis(R.id.rl_secondpage));
        }
    }

    @Test
    public void listRowOpensTheDetailWithEmptyRowsHidden() throws Exception {
        openGuide(R.id.img_discover);
        click(R.id.img_heritage);
        // Khoo Kongsi has every field filled, so every detail row must be visible and its picture
        // must load.
        openRow(0);
        assertEquals(View.VISIBLE, vis(R.id.rl_fourpage));
        assertEquals("Khoo Kongsi", text(R.id.txt_tittle_des));
        assertTrue(text(R.id.txt_descrip).startsWith("An ornate Chinese clan house"));
        assertEquals("RM10 (adult), RM1 (child)", text(R.id.txt_price));
        assertEquals("9.00am - 5.00pm daily", text(R.id.txt_operating));
        assertEquals("18 Cannon Square, 10200 George Town", text(R.id.txt_address));
        assertEquals("+604-000 1001", text(R.id.txt_contact));
        assertEquals("visit@khookongsi.example", text(R.id.txt_email));
        assertEquals("http://www.khookongsi.example", text(R.id.txt_website));
        int[] rows = {R.id.txt_descrip, R.id.rl_price, R.id.rl_operating, R.id.rl_address, R.id.rl_contact,
                R.id.rl_email, R.id.rl_website};
        for (int row : rows) {
            assertEquals(View.VISIBLE, vis(row));
        }
        ImageView image = screen.findViewById(R.id.img_des);
        idleUntil(() -> hasPicture(image));

        click(R.id.img_back4);
        click(R.id.img_back3);
        click(R.id.img_bicycle);
        // The detail page reuses the same views, so Kulim Cycle Hire, which has only a name, must
        // hide every row and clear the earlier picture from image.
        openRow(0);                                  // Kulim Cycle Hire: a name and nothing else
        assertEquals("Kulim Cycle Hire", text(R.id.txt_tittle_des));
        for (int row : rows) {
            assertEquals(View.GONE, vis(row));
        }
        assertTrue(!hasPicture(image));
    }

    // ---------------------------------------------------------------- detail actions

    @Test
    public void directionsOpenTheNavigationAppOrItsStorePage() throws Exception {
        openGuide(R.id.img_discover);
        click(R.id.img_heritage);
        openRow(0);                                  // Khoo Kongsi, 5.4146,100.3370
        // With activity checks on, starting an intent that no installed activity handles fails, so
        // installActivity decides which apps exist.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The maps app's navigation scheme and the store's market scheme are installed, but not
        // the second navigation app.
        installActivity("com.google.android.apps.maps", "google.navigation");
        installActivity("com.android.vending", "market");

        click(R.id.img_directions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Google Map, Waze]", Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        // The destination is the place's coordinates from the places file.
        assertEquals("google.navigation:q=5.4146,100.3370", started().getDataString());

        click(R.id.img_directions);
        // Choosing the app that is not installed falls back to its store page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Waze is not installed
        assertEquals("market://details?id=com.waze", started().getDataString());
    }

    @Test
    public void callDialsOneNumberAndOffersAChoiceOfSeveral() throws Exception {
        openGuide(R.id.img_discover);
        click(R.id.img_heritage);
        openRow(0);                                  // one number
        click(R.id.txt_contact);
        // A single number is dialled at once with spaces and hyphens stripped: "+604-000 1001"
        // becomes tel:+6040001001.
        assertDialed("tel:+6040001001");

        click(R.id.img_back4);
        openRow(1);                                  // two, comma
        click(R.id.txt_contact);
        // Two comma-separated numbers bring up a choice, and item 1 dials the second one.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(1);
        assertDialed("tel:+6040001003");

        click(R.id.img_back4);
        click(R.id.img_back3);
        click(R.id.img_museum);
        openRow(0);                                  // two, newline
        click(R.id.txt_contact);
        choice = ShadowAlertDialog.getLatestAlertDialog();
        // Newline-separated numbers are split as well, and the items keep each number as written.
        assertEquals("[+604-000 1004, +604-000 1005]", Arrays.toString(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        assertDialed("tel:+6040001004");
    }

    @Test
    public void emailOpensAChooserAndWebsiteGetsHttpWhenMissing() throws Exception {
        openGuide(R.id.img_discover);
        click(R.id.img_heritage);
        openRow(0);
        click(R.id.txt_email);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail goes through a chooser that wraps a SENDTO intent with a mailto address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("visit@khookongsi.example", mail.getData().getSchemeSpecificPart());
        click(R.id.txt_website);
        assertEquals("http://www.khookongsi.example", started().getDataString());

        click(R.id.img_back4);
        click(R.id.img_back3);
        click(R.id.tv_bot_indulge_list);
        click(R.id.img_foodbeverage);
        openRow(0);                                  // www.gurneyhawkers.example
        click(R.id.txt_website);
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.gurneyhawkers.example", web.getDataString());
    }

    @Test
    public void eCouponShowsOnlyForAPlaceWithACouponAndOpensItsCoupons() throws Exception {
        openGuide(R.id.img_indulge);
        waitForCoupons();
        click(R.id.img_shopping);
        openRow(0);                                  // Gurney Plaza: no coupon
        // With no coupon the coupon block stays hidden and the directions icon shows.
        assertEquals(View.GONE, vis(R.id.ll_withCoupon));
        assertEquals(View.VISIBLE, vis(R.id.img_directions));

        click(R.id.img_back4);
        click(R.id.img_back3);
        click(R.id.img_foodbeverage);
        openRow(0);                                  // Gurney Drive Hawker Centre: coupon 101
        assertEquals(View.VISIBLE, vis(R.id.ll_withCoupon));
        // With a coupon the block shows and the directions icon hides; the block's own Direction
        // button opens the same Navigation dialog.
        assertEquals(View.GONE, vis(R.id.img_directions));
        click(R.id.btn_eCoupon);
        // The coupon screen gets the place id as LINK_ID and "All" as NAME.
        assertCouponOpened("2101");
        click(R.id.btn_Direction);
        assertEquals("Navigation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backStepsThroughThePagesAndHomeReturnsToTheHomeScreen() throws Exception {
        openGuide(R.id.img_discover);
        click(R.id.img_heritage);
        openRow(0);
        screen.onBackPressed();
        assertEquals(View.VISIBLE, vis(R.id.rl_thirdpage));
        assertEquals(View.GONE, vis(R.id.rl_fourpage));
        screen.onBackPressed();
        assertEquals(View.VISIBLE, vis(R.id.rl_secondpage));
        // The screen opened straight onto the grid, so the third Back finishes it.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        openGuide(R.id.img_discover);                // from the home screen's guide panel
        assertEquals(View.VISIBLE, home.findViewById(R.id.sv_guide).getVisibility());
        click(R.id.img_heritage);
        openRow(0);
        // The home button on the detail finishes the screen and puts the home screen back on its
        // main view with the guide panel hidden.
        click(R.id.img_home4);
        assertTrue(screen.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.sv_main).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sv_guide).getVisibility());
    }

    @Test
    public void aNewPoiReplyRebuildsTheListsFromThatReply() throws Exception {
        openGuide(R.id.img_discover);                // lists from the cache; a refresh follows in 3 s
        String poi = readCmsFile("content/1436866062.json");
        try {
            writeCmsFile("content/1436866062.json", poi.replace("\"Khoo Kongsi\"", "\"Khoo Kongsi Clan House\""));
            // The cache must hold the edited name before the list is opened, so the row shows that
            // the lists are rebuilt from the new reply rather than from the cache read on opening.
            idleUntil(() -> Globarvar.sharedPreferences.getString("POI", "").contains("Khoo Kongsi Clan House"));
        } finally {
            writeCmsFile("content/1436866062.json", poi);
        }
        click(R.id.img_heritage);
        ListView list = screen.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Khoo Kongsi Clan House", ((TextView) row.findViewById(R.id.txt_tittle)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static final String WITHIN_5_KM = "{2001=red, 2002=red, 2003=red, 2004=red, 2005=red, 2006=red, "
            + "2101=blue, 2102=blue, 2103=blue, 2104=blue}";

    /** The 23 sub-category buttons of the grid, in tab order, with their list titles. */
    private static final Object[][] SUB_CATEGORIES = {
            {R.id.img_bicycle, "Bicycle Rentals"}, {R.id.img_class, "Classes"}, {R.id.img_heritage, "Heritage"},
            {R.id.img_makinggeorgetown, "Marking George Town"}, {R.id.img_museum, "Museum & Art Galleries"},
            {R.id.img_placeofworship, "Places of Worship"}, {R.id.img_streetart, "Street Art"},
            {R.id.img_tours_discover, "Tours"},
            {R.id.img_afterdark, "After Dark"}, {R.id.img_bakeries, "Bakeries"}, {R.id.img_cruises, "Cruises"},
            {R.id.img_entertainment, "Entertainment"}, {R.id.img_foodbeverage, "Food & Beverage"},
            {R.id.img_shopping, "Shopping"}, {R.id.img_spas, "Spas & Massages"}, {R.id.img_tours_indulge, "Tours"},
            {R.id.img_balikpulao, "Balik Pulau"}, {R.id.img_beaches, "Beaches"}, {R.id.img_nature, "Nature & Adventure"},
            {R.id.img_publicparks, "Public Parks & Gardens"}, {R.id.img_sport, "Sports & Recreation"},
            {R.id.img_themedpark, "Themed Parks & Gardens"}, {R.id.img_tours_explore, "Tours"},
    };

    /** Starts the app and waits for the start-up refresh to cache the places. */
    private void startHome() throws Exception {
        home = HomeScreenTest.startHome();
        // The places must be cached under "POI" before any test opens the guide or the map.
        idleUntil(() -> !Globarvar.sharedPreferences.getString("POI", "").isEmpty());
    }

    private void openScreen(Intent intent) {
        assertEquals(WhatsnearbyActivity.class.getName(), intent.getComponent().getClassName());
        WhatsnearbyActivity.map = null;                // the map of an earlier test's screen
        // setup creates, starts and resumes the screen with the home screen's intent, so it sees
        // the same extras the app passed.
        screen = Robolectric.buildActivity(WhatsnearbyActivity.class, intent).setup().get();
    }

    private void openGuide(int homeButton) throws Exception {
        // home is reused within a test, so later opens share the first home screen and its cached
        // places.
        if (home == null) {
            startHome();
        }
        home.findViewById(R.id.img_guide).performClick();   // the panel holding Discover, Indulge, Explore
        home.findViewById(homeButton).performClick();
        openScreen(shadowOf(home).getNextStartedActivity());
    }

    private void openMap() throws Exception {
        openMap(false);
    }

    /**
     * What's Nearby with a fix at LAT,LNG: the home screen asks for location first, then replays the click.
     * firstDownload: GPS only (no second fix 3 s later), no places cached, and the places reply held until the
     * map has drawn with its fix.
     */
    private void openMap(boolean firstDownload) throws Exception {
        startHome();
        List<Runnable> requests = new ArrayList<>();
        if (firstDownload) {
            // Emptying the places cache means the pins can only come from the network reply.
            Globarvar.updateSharedPreferences("POI", "");
            // Every AsyncTask started from here on is queued instead of run, which holds the
            // places request back.
            ShadowPausedAsyncTask.overrideExecutor(requests::add);
        }
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // In first-download mode only GPS is enabled, so the one simulated fix is the only one.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, !firstDownload);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        // The home screen's start-up permission request is still queued and must be answered
        // first, so the next started intent is the location request.
        answerPermissionRequest(false);              // the start-up request (storage, calendar)
        home.findViewById(R.id.img_whatsnearby).performClick();
        // The grant must include ACCESS_FINE_LOCATION; the home screen then replays the click,
        // which starts the screen.
        assertTrue(answerPermissionRequest(true).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        openScreen(shadowOf(home).getNextStartedActivity());   // the click replayed after the grant
        // Restores the normal executor, then runs the held tasks now that the map has its fix.
        ShadowPausedAsyncTask.reset();
        requests.forEach(Runnable::run);
        // Waits for the map and at least one marker.
        idleUntil(() -> WhatsnearbyActivity.map != null && WhatsnearbyActivity.map.getMarkers().size() > 0);
    }

    /** Answers the system's permission dialog the home screen opened last; returns what it asked for. */
    private List<String> answerPermissionRequest(boolean grant) {
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The results start as 0, which is PERMISSION_GRANTED, so a grant leaves them all granted
        // and records the grant with the application; a denial fills them with PERMISSION_DENIED.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The answer arrives as the result of the request intent, with names and results under the
        // platform's extras.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return Arrays.asList(names);
    }

    private void waitForCoupons() throws Exception {
        idleUntil(() -> Globarvar.sharedPreferences.getString(Globarvar.listAll, "").contains("2101"));
    }

    /** Visible pins by place id and colour. */
    private String pins() throws Exception {
        JSONArray places = new JSONObject(readCmsFile("content/1436866062.json")).getJSONArray("Data");
        // A TreeMap sorts by place id, so the same pins always print in the same order; hidden
        // markers are left out and an unknown icon prints "?".
        TreeMap<String, String> pins = new TreeMap<>();
        for (Marker marker : WhatsnearbyActivity.map.getMarkers()) {
            int icon = marker.getIcon().getResourceId();
            String colour = icon == R.drawable.pin_red ? "red" : icon == R.drawable.pin_blue ? "blue"
                    : icon == R.drawable.pin_green ? "green" : "?";
            if (marker.isVisible()) {
                pins.put(placeAt(places, marker), colour);
            }
        }
        return pins.toString();
    }

    private static String placeAt(JSONArray places, Marker marker) throws Exception {
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            // A marker matches a place only when both coordinates, parsed from the file, are
            // exactly equal; a marker at no listed place maps to "?".
            if (Double.parseDouble(p.getString("Latitude")) == marker.getPosition().latitude
                    && Double.parseDouble(p.getString("Longitude")) == marker.getPosition().longitude) {
                return p.getString("id");
            }
        }
        return "?";
    }

    private Marker marker(String id) throws Exception {
        JSONArray places = new JSONObject(readCmsFile("content/1436866062.json")).getJSONArray("Data");
        for (Marker marker : WhatsnearbyActivity.map.getMarkers()) {
            if (placeAt(places, marker).equals(id)) {
                return marker;
            }
        }
        // Fails the test when no marker sits at the place's coordinates.
        throw new AssertionError("no marker for " + id);
    }

    private void assertGrid(int tab) {
        int[] grids = {R.id.sv_discover, R.id.sv_indulge, R.id.sv_explore};
        String[] titles = {"Culture & Heritage", "Food & Lifestyle", "Nature & Adventure"};
        assertEquals(View.VISIBLE, vis(R.id.rl_secondpage));
        for (int i = 0; i < 3; i++) {
            // Exactly the grid of the given tab is visible and the other two are gone.
            assertEquals(i == tab ? View.VISIBLE : View.GONE, vis(grids[i]));
        }
        assertEquals(titles[tab], text(R.id.text_tittle2));
    }

    private static boolean hasPicture(ImageView image) {
        // True only for a BitmapDrawable that holds a bitmap.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    private void openRow(int position) {
        ListView list = screen.findViewById(R.id.listview);
        // A fresh row view from the adapter is passed with the click, with row id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private int vis(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Intent started() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Fails when the screen started nothing.
        assertNotNull(intent);
        return intent;
    }

    private void assertDialed(String uri) {
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(uri, dial.getDataString());
    }

    private void assertCouponOpened(String linkId) {
        Intent coupons = started();
        assertEquals(AllActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals("All", coupons.getStringExtra("NAME"));
        assertEquals(linkId, coupons.getStringExtra("LINK_ID"));
    }

    /** Makes an app that handles ACTION_VIEW of the scheme "installed". */
    private static void installActivity(String packageName, String scheme) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Registers the component and a VIEW filter with the DEFAULT category, which implicit
        // intents with that scheme need in order to resolve to it.
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }
}
