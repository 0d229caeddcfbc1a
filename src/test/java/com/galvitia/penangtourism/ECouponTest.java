/*
 * Drives the e-coupon screens end to end under Robolectric against the local CMS server that
 * CmsTestRunner starts. Each test opens the home screen, follows the e-Coupon button to the grid,
 * and goes on to lists and detail screens, reading what the rows and views show. Where a test
 * needs different content, it rewrites the server's content files and restores them in a finally
 * block. Every activity is built through build, next or back, which keep its ActivityController in
 * controllers so that a screen left underneath can later be resumed, recreated or destroyed. The
 * server's own state (remaining and downloaded counts, redeemed codes) is read by posting to it
 * directly, and its request log is read through cmsRequests and cmsLog.
 */
package com.galvitia.penangtourism;

import static com.galvitia.penangtourism.AppTestSupport.cmsLog;
import static com.galvitia.penangtourism.AppTestSupport.cmsRequests;
import static com.galvitia.penangtourism.AppTestSupport.cmsUrl;
import static com.galvitia.penangtourism.AppTestSupport.idleUntil;
import static com.galvitia.penangtourism.AppTestSupport.readCmsFile;
import static com.galvitia.penangtourism.AppTestSupport.writeCmsFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.penangtourism.eCoupon.AllActivity;
import com.galvitia.penangtourism.eCoupon.eCouponContentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import utils.Globarvar;

/** e-Coupons from the home screen's e-Coupon button, against the CMS stand-in. */
@RunWith(CmsTestRunner.class)
public class ECouponTest {

    /**
     * These titles must match the coupon titles in the server's content exactly, because openRow
     * and the title assertions find rows by their exact text.
     */
    private static final String GURNEY = "10% off at Gurney Drive Hawker Centre";
    private static final String WALK = "Free heritage walking tour";
    private static final String HILL = "Penang Hill funicular fast lane";
    private static final String PARASAIL = "20% off parasailing at Batu Ferringhi";
    private static final String CENDOL = "Buy 1 free 1 cendol";

    /**
     * Holds the controller of every activity this test built, keyed by the activity. next, back
     * and the tests look activities up here to drive their lifecycle, so an activity not built
     * through build has no entry and would throw on lookup.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    // ---------------------------------------------------------------- tests

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the pull's spinner animation runs only in drawn frames
    public void gridShowsMyCouponsThenCategoriesWithCouponsLeftAndPullRefreshRedraws() throws Exception {
        // Both content files are read before anything changes so that the finally block can write
        // them back unchanged. All tests in the run share the one copied server folder, so a
        // leftover edit would leak into later tests.
        String coupons = readCmsFile("content/coupons.json");
        String categories = readCmsFile("content/1458788757.json");
        // With real draw traversals the SwipeRefreshLayout draws frames and its spinner can run.
        // This is a static switch, so it is reset in finally to keep it from affecting other
        // tests.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            eCouponActivity grid = openGrid();
            List<String> tiles = tileNames(grid);
            // The first tile is checked to be My e-coupons, and only the next two category tiles
            // are checked; tiles beyond them are not checked.
            assertEquals("My e-coupons", tiles.get(0));
            assertEquals(Arrays.asList("Discover", "Indulge"), tiles.subList(1, 3));
            grid.findViewById(R.id.img_All).performClick();
            // getNextStartedActivity also removes the intent, so tileNames later sees only the
            // intents from its own clicks.
            assertEquals("All", shadowOf(grid).getNextStartedActivity().getStringExtra("NAME"));

            // The CMS editor empties Discover's only coupon, refills Explore and puts Explore first.
            writeCmsFile("content/coupons.json", coupons
                    .replace("\"remaining\": \"100\", \"downloaded\": \"0\"", "\"remaining\": \"0\", \"downloaded\": \"100\"")
                    .replace("\"remaining\": \"1\", \"downloaded\": \"19\"", "\"remaining\": \"90\", \"downloaded\": \"19\""));
            // Moves the third category entry to the front: a Data array [a, b, c] becomes [c, a,
            // b].
            JSONObject cat = new JSONObject(categories);
            JSONArray data = cat.getJSONArray("Data");
            cat.put("Data", new JSONArray().put(data.get(2)).put(data.get(0)).put(data.get(1)));
            writeCmsFile("content/1458788757.json", cat.toString());

            // pullDown only sends the touch events. idleUntil then moves the looper clock so that
            // the refresh request, its reply and the redraw can happen.
            SwipeRefreshLayout swipe = grid.findViewById(R.id.swipeView);
            pullDown(swipe);
            // Expected after the pull: Discover is gone because its only coupon now has 0
            // remaining, and Explore moves to the front with its refilled coupon.
            idleUntil(() -> tileNames(grid).equals(Arrays.asList("My e-coupons", "Explore", "Indulge")));
            // Once the new tiles are shown, the refresh spinner must have been turned off.
            assertFalse(swipe.isRefreshing());
        } finally {
            // Restores the drawing switch and both content files even when an assertion fails.
            ShadowView.setUseRealDrawTraversals(false);
            writeCmsFile("content/coupons.json", coupons);
            writeCmsFile("content/1458788757.json", categories);
        }
    }

    @Test
    public void categoryAllAndLinkIdListTheirCouponsWithRibbonAndValidity() throws Exception {
        // The Gurney coupon's downloaded count is read from the server, because earlier tests in
        // the same run may have raised it. The ribbon must show that live number.
        JSONObject gurney = standInCoupon("101");
        String coupons = readCmsFile("content/coupons.json");
        // The Penang Hill coupon loses its category, short description and start date.
        writeCmsFile("content/coupons.json", coupons.replace("\"Category\": \"Explore:-:Nature & Adventure\", ", "")
                .replace("\"couponShortDescription\": \"Skip the queue at the lower station\", ", "")
                .replace("\"couponStart\": \"2026-12-01\", \"couponEnd\": \"2027-02-28\"", "\"couponEnd\": \"2027-02-28\""));
        // The try ensures the coupons file is restored even if the list assertions fail.
        try {
            eCouponActivity grid = openGrid();
            // openTile finds the tile whose NAME is Indulge, wherever the server's category order
            // puts it.
            AllActivity indulge = openTile(grid, "Indulge");
            // The list screen's heading shows the category's long name, not the tile name it was
            // opened with.
            assertEquals("Food & Lifestyle", ((TextView) indulge.findViewById(R.id.tv_All)).getText().toString());
            // Only the two coupons of this category are listed, in this order.
            assertEquals(Arrays.asList(GURNEY, CENDOL), titles(indulge));
            View row = rowView(indulge, 0);
            assertEquals("Downloaded " + gurney.getString("downloaded"), text(row, R.id.tv_Ribbon));
            // The validity line is built from couponStart and couponEnd, with both dates formatted
            // as day, short month and year.
            assertEquals("Validity : 1 Dec 2026 - 31 Mar 2027", text(row, R.id.tv_Time));
            // The list row shows the coupon's short description.
            assertEquals("10% off any order above RM20", text(row, R.id.tv_Description));

            AllActivity all = openAll(grid);
            // containsAll is used here, so neither the order of All nor any further coupons it
            // lists are checked; only the parasailing coupon is required to be absent.
            List<String> allTitles = titles(all);
            assertTrue(allTitles.containsAll(Arrays.asList(GURNEY, WALK, HILL, CENDOL)));
            assertFalse(allTitles.contains(PARASAIL));
            // The Gurney row, recycled for the Penang Hill coupon, keeps none of Gurney's text.
            View reused = list(all).getAdapter().getView(allTitles.indexOf(HILL), rowView(all, allTitles.indexOf(GURNEY)), list(all));
            assertEquals(Arrays.asList(HILL, "", "", ""), Arrays.asList(text(reused, R.id.tv_Title),
                    text(reused, R.id.tv_Description), text(reused, R.id.tv_Time), text(reused, R.id.tv_Ribbon)));

            // As WhatsnearbyActivity opens the e-coupons of POI 2101.
            assertEquals(Arrays.asList(GURNEY), titles(openLinked("2101")));
        } finally {
            // Puts back the Penang Hill coupon's category, short description and start date.
            writeCmsFile("content/coupons.json", coupons);
        }
    }

    @Test
    public void searchNarrowsByTitleAndClearingBringsBackTheWholeListWhoseRowsOpenThemselves() throws Exception {
        // whole holds the full list of titles, captured before any search text is entered.
        AllActivity all = openAll(openGrid());
        List<String> whole = titles(all);
        EditText search = all.findViewById(R.id.et_Search);
        // Matching ignores case: the upper-case "CENDOL" still finds the lower-case title.
        search.setText("CENDOL");
        assertEquals(Arrays.asList(CENDOL), titles(all));
        // Emptying the field must bring back every coupon in its original order.
        search.setText("");
        assertEquals(whole, titles(all));

        // After the search has been cleared, tapping the cendol row must open the cendol coupon
        // itself, not the coupon that held its position in the filtered list.
        eCouponContentActivity detail = openRow(all, CENDOL);
        assertEquals(CENDOL, ((TextView) detail.findViewById(R.id.tv_Title)).getText().toString());
    }

    @Test
    public void rowOpensDetailWithMerchantAndItsMarkerOnTheMap() throws Exception {
        // The live downloaded count is read first, because the detail screen's count must match
        // it.
        JSONObject gurney = standInCoupon("101");
        String coupons = readCmsFile("content/coupons.json");
        // Only the cendol coupon's terms text is "Dine-in only.", so this blanks its terms alone.
        writeCmsFile("content/coupons.json", coupons.replace("\"Dine-in only.\"", "\"\""));   // cendol: no terms
        try {
            AllActivity all = openAll(openGrid());
            eCouponContentActivity walk = openRow(all, WALK);
            // mapOf waits for the asynchronous map to have a marker; the walking tour's marker
            // must sit at its own latitude.
            assertEquals(5.4139, mapOf(walk).getMarkers().get(0).getPosition().latitude, 1e-9);
            // Back finishes the walking tour's detail screen; back(all) then resumes the list that
            // was left stopped underneath it.
            walk.findViewById(R.id.img_back).performClick();

            eCouponContentActivity detail = openRow(back(all), GURNEY);
            assertEquals("Food & Lifestyle", text(detail, R.id.tv_Content));
            assertEquals(GURNEY, text(detail, R.id.tv_Title));
            assertEquals("Validity : 1 Dec 2026 - 31 Mar 2027", text(detail, R.id.tv_Time));
            assertTrue(text(detail, R.id.tv_Description).startsWith("Show this e-coupon at the centre's"));
            assertEquals("One coupon per table. Not valid on public holidays.", text(detail, R.id.tv_TnC));
            // The detail screen shows the bare downloaded number, without the "Downloaded" prefix
            // the list ribbon uses.
            assertEquals(gurney.getString("downloaded"), text(detail, R.id.tv_DownloadedCount));
            assertEquals("Gurney Drive Hawker Centre", text(detail, R.id.tv_Name));
            assertEquals("Operation Hours : 5.00pm - 12.00am daily", text(detail, R.id.tv_Opening));
            assertEquals("Contact : +604-000 1101", text(detail, R.id.tv_Contact));
            assertEquals("Email : hello@gurneyhawkers.example", text(detail, R.id.tv_Email));
            assertEquals("Address : Persiaran Gurney, 10250 George Town", text(detail, R.id.tv_Address));
            assertEquals("GPS : Latitude 5.4372 , Longitude 100.3093", text(detail, R.id.tv_GPS));
            // Exactly one marker is expected, placed at the merchant's GPS values shown in the
            // line above.
            List<Marker> markers = mapOf(detail).getMarkers();
            assertEquals(1, markers.size());
            Marker marker = markers.get(0);
            assertEquals(5.4372, marker.getPosition().latitude, 1e-9);
            assertEquals(100.3093, marker.getPosition().longitude, 1e-9);

            detail.findViewById(R.id.img_back).performClick();
            eCouponContentActivity cendol = openRow(back(all), CENDOL);
            // Blank terms show as an empty text, with no leftover text from the Gurney coupon
            // viewed before.
            assertEquals("", text(cendol, R.id.tv_TnC));
            // Turning the phone recreates the screen with the same coupon.
            assertEquals(CENDOL, text(controllers.get(cendol).recreate().get(), R.id.tv_Title));
        } finally {
            writeCmsFile("content/coupons.json", coupons);
        }
    }

    @Test
    public void downloadShowsSerialAndDateStoresTheCouponAndCountsIt() throws Exception {
        // The server's count before the download; it must rise by exactly one.
        int before = Integer.parseInt(standInCoupon("105").getString("downloaded"));
        eCouponContentActivity detail = openRow(openAll(openGrid()), CENDOL);
        // The count as the screen shows it before the tap, checked below to rise by one in place.
        int shown = Integer.parseInt(text(detail, R.id.tv_downloadIndicator));
        // download returns the newest entry under MYCOUPON, that is, the reply the app stored for
        // this tap.
        JSONObject got = download(detail);

        assertEquals(before + 1, Integer.parseInt(standInCoupon("105").getString("downloaded")));
        assertEquals("105", got.getString("promo_id"));
        assertEquals(String.valueOf(shown + 1), text(detail, R.id.tv_downloadIndicator));
        // The serial is a fixed prefix and the coupon's initial, followed by the reply's code and
        // random_code, all joined by dashes.
        assertEquals("M-PGT-CDL-" + got.getString("code") + "-" + got.getString("random_code"),
                text(detail, R.id.tv_SerialNumber));
        // updated_at is parsed from its leading yyyy-MM-dd part and shown with a two-digit day. My
        // e-coupons uses d MMM yyyy instead, so a day below 10 loses its leading zero there.
        assertEquals(reformat(got.getString("updated_at"), "dd MMM yyyy"), text(detail, R.id.tv_DownloadDate));
        assertEquals("e-Coupon downloaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOfAnExhaustedCouponShowsTheStandInsMessageAndOfflineShowsTheNetworkAlert() throws Exception {
        // The loop below downloads the Penang Hill coupon as many times as it has left, so its
        // count must start above zero.
        int left = Integer.parseInt(standInCoupon("103").getString("remaining"));
        assertTrue(left > 0);
        eCouponContentActivity detail = openRow(openTile(openGrid(), "Explore"), HILL);
        for (int i = 0; i < left; i++) {
            download(detail);
            detail.findViewById(R.id.img_back).performClick();   // back to the download button
        }
        // Counts the download requests so far, so that the wait below can tell when the next one
        // has reached the server.
        int downloads = cmsRequests("/ecoupon/download");
        detail.findViewById(R.id.tv_Download).performClick();
        // Waits for both the server request and the alert, because the dialog is shown only after
        // the server's refusal comes back.
        idleUntil(() -> cmsRequests("/ecoupon/download") > downloads && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The alert shows the refusal message from the server's reply.
        assertEquals("Sorry, all of these e-coupons have been downloaded.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refused download must not have taken the remaining count below zero.
        assertEquals("0", standInCoupon("103").getString("remaining"));

        // Clearing both the mobile and the Wi-Fi network info makes the app see no connection at
        // all.
        ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        detail.findViewById(R.id.tv_Download).performClick();
        // The network alert is read without running the looper, so it must be shown during the
        // click itself.
        assertEquals("Network connection failesd.\nPlease check internet connectivity.", dialogMessage());
        // A second of looper time passes with still only the one extra download request, proving
        // the offline tap sent nothing to the server.
        AppTestSupport.idleFor(1000);
        assertEquals(downloads + 1, cmsRequests("/ecoupon/download"));
    }

    @Test
    public void myCouponsListsTheStoredCouponAndOpensItWithSerialAndDate() throws Exception {
        eCouponActivity grid = openGrid();
        // Downloads the Gurney coupon from All; the grid stays underneath, stopped.
        JSONObject got = download(openRow(openAll(grid), GURNEY));

        // back resumes the grid, and the My e-coupons tile then lists what was stored under
        // MYCOUPON.
        AllActivity mine = openTile(back(grid), "My e-coupons");
        assertEquals("My e-coupons", text(mine, R.id.tv_All));
        assertEquals(Arrays.asList(GURNEY), titles(mine));
        eCouponContentActivity detail = openRow(mine, GURNEY);
        // A coupon opened from My e-coupons shows its serial and hides the download bar.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_Serial).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rl_BtmDownload).getVisibility());
        assertEquals("M-PGT-GDH-" + got.getString("code") + "-" + got.getString("random_code"),
                text(detail, R.id.tv_SerialNumber));
        // Here the day has no leading zero, unlike the d-MMM pattern's two-digit counterpart on
        // the download screen.
        assertEquals(reformat(got.getString("updated_at"), "d MMM yyyy"), text(detail, R.id.tv_DownloadDate));
    }

    @Test
    public void swipingAMyCouponsRowLeftAndTappingRedeemRedeemsItAtTheStandInAndRemovesIt() throws Exception {
        eCouponActivity grid = openGrid();
        // The walking tour is downloaded so that it becomes the only row in My e-coupons.
        JSONObject got = download(openRow(openAll(grid), WALK));
        AllActivity mine = openTile(back(grid), "My e-coupons");
        assertEquals(Arrays.asList(WALK), titles(mine));

        // The swipe only reveals the row's Redeem button; the animation needs looper time, so the
        // next line waits for it.
        swipeLeft(list(mine), 0);
        idleUntil(() -> findText(list(mine), "Redeem") != null);
        findText(list(mine), "Redeem").performClick();
        // The request log records each request's path followed by its status, so this waits until
        // a redeem has been answered 200.
        idleUntil(() -> cmsLog().contains("/ecoupon/redeem 200"));

        // The redeemed coupon is removed both from the list and from the MYCOUPON preference.
        assertEquals(0, titles(mine).size());
        assertFalse(Globarvar.sharedPreferences.getString("MYCOUPON", "").contains(WALK));
        // The stand-in has marked that code redeemed: a second redeem of it is refused.
        JSONObject again = post("/index.php/pl/ecoupon/redeem", new JSONObject().put("parent_link_id", "102")
                .put("prefix", "PGT").put("initial", "HWT").put("code", got.getString("code")));
        assertEquals("error", again.getJSONObject("AppData").getString("status"));
        assertTrue(again.toString().contains("already been redeemed"));
    }

    @Test
    public void detailCallsAndEmailsTheMerchantBackClosesItAndHomeClosesTheCouponScreens() throws Exception {
        eCouponActivity grid = openGrid();
        AllActivity all = openAll(grid);
        eCouponContentActivity detail = openRow(all, GURNEY);
        // The contact number is dialled with its spaces and dashes removed: "+604-000 1101"
        // becomes tel:+6040001101.
        detail.findViewById(R.id.tv_Contact).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+6040001101", dial.getDataString());
        detail.findViewById(R.id.tv_Email).performClick();
        // The email tap starts a chooser; the SENDTO intent it wraps is carried in EXTRA_INTENT.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@gurneyhawkers.example", mail.getDataString());

        detail.findViewById(R.id.img_back).performClick();
        // Back finishes only the detail screen and leaves the list underneath it open.
        assertTrue(detail.isFinishing());
        assertFalse(all.isFinishing());
        eCouponContentActivity again = openRow(back(all), GURNEY);
        // Home finishes the detail screen, the list and the grid together.
        again.findViewById(R.id.img_home).performClick();
        assertTrue(again.isFinishing());
        assertTrue(all.isFinishing());
        assertTrue(grid.isFinishing());

        // With the grid gone, Home on a place's e-coupons closes that list.
        controllers.get(grid).destroy();
        AllActivity linked = openLinked("2101");
        linked.findViewById(R.id.img_home).performClick();
        assertTrue(linked.isFinishing());
    }

    // ---------------------------------------------------------------- screens as the app opens them

    private eCouponActivity openGrid() throws Exception {
        // Starts MyActivity with the launcher's MAIN/LAUNCHER intent, the same intent the system
        // uses to start the app.
        MyActivity home = build(MyActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        home.findViewById(R.id.img_eCoupon).performClick();
        eCouponActivity grid = next(home, eCouponActivity.class);
        GridView tiles = grid.findViewById(R.id.gv_Coupon);
        // More than one tile means at least one category has loaded after the fixed My e-coupons
        // tile.
        idleUntil(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > 1);
        return grid;
    }

    /** The NAME each tile opens AllActivity with, tapping them in order. */
    private List<String> tileNames(eCouponActivity grid) {
        GridView tiles = grid.findViewById(R.id.gv_Coupon);
        List<String> names = new ArrayList<>();
        // Each click starts an intent that is read and removed at once. getChildAt(i) stands for
        // position i only while every tile is laid out on screen.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            tiles.performItemClick(tiles.getChildAt(i), i, i);
            names.add(shadowOf(grid).getNextStartedActivity().getStringExtra("NAME"));
        }
        return names;
    }

    private AllActivity openTile(eCouponActivity grid, String name) throws Exception {
        // tileNames clicks every tile and removes each intent, so the click below makes the only
        // pending intent that next picks up.
        int position = tileNames(grid).indexOf(name);
        assertTrue(name, position >= 0);
        GridView tiles = grid.findViewById(R.id.gv_Coupon);
        tiles.performItemClick(tiles.getChildAt(position), position, position);
        // listed waits until the list has at least one row before the screen is returned.
        return listed(next(grid, AllActivity.class));
    }

    private AllActivity openAll(eCouponActivity grid) throws Exception {
        grid.findViewById(R.id.img_All).performClick();
        return listed(next(grid, AllActivity.class));
    }

    private AllActivity listed(AllActivity all) throws Exception {
        // A list that stays empty makes this wait time out after 20 s of real time.
        idleUntil(() -> list(all).getAdapter() != null && list(all).getAdapter().getCount() > 0);
        return all;
    }

    /** The e-coupons of a place, as WhatsnearbyActivity opens them. */
    private AllActivity openLinked(String linkId) throws Exception {
        // Mirrors the intent WhatsnearbyActivity sends: NAME "All", plus LINK_ID added through a
        // Bundle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllActivity.class);
        intent.putExtra("NAME", "All");
        Bundle bundle = new Bundle();
        bundle.putString("LINK_ID", linkId);
        intent.putExtras(bundle);
        return listed(build(AllActivity.class, intent));
    }

    private eCouponContentActivity openRow(AllActivity all, String title) throws Exception {
        int position = titles(all).indexOf(title);
        assertTrue(title, position >= 0);
        ListView list = list(all);
        // rowView supplies the laid-out row when it is on screen, so the click behaves as a real
        // tap on it.
        list.performItemClick(rowView(all, position), position, 0);
        return next(all, eCouponContentActivity.class);
    }

    /** Taps Download and waits for the serial; returns the coupon as stored under MYCOUPON. */
    private JSONObject download(eCouponContentActivity detail) throws Exception {
        detail.findViewById(R.id.tv_Download).performClick();
        // The serial block becomes visible only after the server's reply has been handled.
        idleUntil(() -> detail.findViewById(R.id.ll_Serial).getVisibility() == View.VISIBLE);
        JSONArray mine = new JSONArray(Globarvar.sharedPreferences.getString("MYCOUPON", ""));
        // MYCOUPON is a JSON array in which new downloads are appended, so the last element is the
        // newest; its reply data sits under COUPON, then Data.
        return mine.getJSONObject(mine.length() - 1).getJSONObject("COUPON").getJSONObject("Data");
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create, resume and visible, as the system does when it
        // shows a screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Builds the activity `from` started, as the system would, and stops `from` under it. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the click started a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen left underneath is paused and stopped, as the system does, so that a later
        // back can restart it.
        controllers.get(from).pause().stop();
        return build(cls, intent);
    }

    /** Returns to an activity left under another one. */
    private <T extends Activity> T back(T to) {
        // Restarts and resumes an activity that next had stopped.
        controllers.get(to).restart().resume();
        return to;
    }

    // ---------------------------------------------------------------- what the screens show

    private static ListView list(AllActivity all) {
        return all.findViewById(R.id.list_All);
    }

    private static View rowView(AllActivity all, int position) {
        ListView list = list(all);
        // The child index is the position minus the first visible position; it gives null for a
        // row that is off screen, and the adapter then builds a fresh view.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(AllActivity all) {
        ListView list = list(all);
        List<String> titles = new ArrayList<>();
        // getView with a null convertView builds each row anew, so no recycled text leaks in. A
        // missing adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.tv_Title));
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View findText(View view, String text) {
        // Searches the view tree depth-first and returns the first TextView whose whole text
        // equals the given text, or null if none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static GoogleMap mapOf(eCouponContentActivity detail) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        idleUntil(() -> map.get() != null && !map.get().getMarkers().isEmpty());
        return map.get();
    }

    private static String reformat(String stamp, String pattern) throws Exception {
        // Parses only the leading yyyy-MM-dd part of the stamp and formats it with the given
        // pattern in the default locale.
        return new SimpleDateFormat(pattern).format(new SimpleDateFormat("yyyy-MM-dd").parse(stamp));
    }

    // ---------------------------------------------------------------- gestures

    /** Drags the pull-to-refresh layout down from the top as a finger would. */
    private static void pullDown(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down at y 20, then 20 moves from y 40 to 420 in 20 px steps, each event timed y ms after
        // the down, then up at 440 ms: a 400 px drag down the middle.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, x, 420, 0));
    }

    /** Swipes a row of the list from right to left. */
    private static void swipeLeft(ListView list, int position) throws Exception {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts 20 px inside the right edge at the row's vertical centre, then moves 60 px and
        // 150 px to the left over 60 ms of event time.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 150, y, 0));
    }

    // ---------------------------------------------------------------- the stand-in's own state

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Posts the body as JSON and parses the reply as JSON. An HTTP error status makes
        // getInputStream throw, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(cmsUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject standInCoupon(String promoId) throws Exception {
        // listAll with an empty body returns every coupon under Data; the coupon is found by a
        // linear search on promo_id.
        JSONArray data = post("/index.php/pl/ecoupon/listAll", new JSONObject()).getJSONArray("Data");
        for (int i = 0; i < data.length(); i++) {
            if (promoId.equals(data.getJSONObject(i).getString("promo_id"))) return data.getJSONObject(i);
        }
        throw new AssertionError("no coupon " + promoId);
    }

}
