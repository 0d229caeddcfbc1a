/*
 * Drives the app's start-up against CMS files the tests can read and rewrite, and checks what the
 * refresh chain leaves behind: one row per content table in MyActivity.dbw and JSON strings in
 * Globarvar.sharedPreferences. The helpers row and chainDone read those two stores, so each test
 * can idle the main looper until the chain reaches its last step. Tests that rewrite a CMS file or
 * change the static Globarvar.Data put it back in a finally block, so the next test starts from
 * the same content and URL.
 */
package com.galvitia.penangtourism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import utils.Globarvar;

/** Globarvar's start-up: the push token, the refresh chain, and MyActivity's own request. */
@RunWith(CmsTestRunner.class)
public class StartupTest {

    /**
     * The seven content tables the chain fills; the first test checks each stored timestamp
     * against the one inside its stored JSON.
     */
    private static final String[] TABLES = {"t_usefulcontact", "t_top", "t_poisubcategory", "t_aboutpenang",
            "t_event", "t_eventcategory", "t_gettingaround"};

    /**
     * Returns p_id, last_updated_at and informationJason of the table's first row, or null for an
     * empty table; the cursor is closed in finally because idleUntil may call this many times.
     */
    private static String[] row(String table) {
        Cursor c = MyActivity.dbw.readDB(table);
        try {
            return c.moveToFirst() ? new String[]{c.getString(c.getColumnIndex("p_id")),
                    c.getString(c.getColumnIndex("last_updated_at")), c.getString(c.getColumnIndex("informationJason"))} : null;
        } finally {
            c.close();
        }
    }

    /**
     * The test counts the chain as finished once both the t_gettingaround row and the coupon
     * categories exist, so clearing either one makes a wait last until a new pass has written it
     * again.
     */
    private static boolean chainDone() {
        return row("t_gettingaround") != null && Globarvar.sharedPreferences.getString(Globarvar.Coupon_Category, null) != null;
    }

    @Test
    public void refreshChainFillsTheCachesAndReplacesOnlyChangedContent() throws Exception {
        HomeScreenTest.startHome();
        AppTestSupport.idleUntil(StartupTest::chainDone);
        assertTrue(AppTestSupport.cmsLog().contains("POST /pl/APP7 200"));
        for (String table : TABLES) {
            // The row's last_updated_at column must equal AppData.last_updated_at inside its own
            // JSON, so each cached row carries the timestamp of the reply it was built from.
            assertEquals(table, row(table)[1], new JSONObject(row(table)[2]).getJSONObject("AppData").getString("last_updated_at"));
        }
        assertTrue(Globarvar.sharedPreferences.getString("POI", "").contains("\"Data\""));
        assertTrue(Globarvar.sharedPreferences.getString(Globarvar.listAll, "").contains("promo_id"));
        assertTrue(Globarvar.sharedPreferences.getString(Globarvar.Coupon_Category, "").contains("\"Data\""));

        // Snapshots taken before the contacts file is edited, for comparison after the second
        // pass.
        String[] topBefore = row("t_top");
        String[] contactsBefore = row("t_usefulcontact");
        String contacts = AppTestSupport.readCmsFile("content/1436865260.json");
        try {
            // Prefixes only the first Name value with "New "; the pattern allows any spaces after
            // the colon, so "Name":"Ann" becomes "Name": "New Ann".
            AppTestSupport.writeCmsFile("content/1436865260.json", contacts.replaceFirst("\"Name\": *\"", "\"Name\": \"New "));
            // Clearing these two stores makes chainDone false again, so the wait below needs a
            // fresh pass.
            Globarvar.sharedPreferences.edit().remove(Globarvar.Coupon_Category).commit();
            MyActivity.dbw.deleteAll("t_gettingaround");
            // Moves the main looper's clock on five minutes so the next scheduled refresh falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            AppTestSupport.idleUntil(StartupTest::chainDone);
        } finally {
            AppTestSupport.writeCmsFile("content/1436865260.json", contacts);
        }
        // Top content is unchanged and keeps its p_id, while the edited contacts get a new p_id, a
        // new timestamp and the edited name.
        assertEquals(topBefore[0], row("t_top")[0]);
        String[] contactsAfter = row("t_usefulcontact");
        assertNotEquals(contactsBefore[0], contactsAfter[0]);
        assertNotEquals(contactsBefore[1], contactsAfter[1]);
        assertTrue(contactsAfter[2].contains("\"Name\": \"New "));
    }

    @Test
    public void aReplyWithoutItsTimestampMovesTheChainOnOneStep() throws Exception {
        // Globarvar.Data is the base URL the later steps read from; it is saved here and restored
        // in finally.
        String data = Globarvar.Data;
        try {
            // The steps after the first read files/<protocol>: top 5 answers without its timestamp, the rest 404.
            AppTestSupport.writeCmsFile("files/1436759540", "{\"AppData\": {}, \"Data\": []}");
            Globarvar.Data = AppTestSupport.cmsUrl() + "/files/";
            HomeScreenTest.startHome();
            // The listAll preference being written shows the chain got past the step whose reply
            // lacked a timestamp.
            AppTestSupport.idleUntil(() -> Globarvar.sharedPreferences.getString(Globarvar.listAll, null) != null);
        } finally {
            Globarvar.Data = data;
        }
        // The request for files/1436866900 must have been sent exactly once.
        assertEquals(1, AppTestSupport.cmsRequests("POST /files/1436866900 "));
    }

    @Test
    public void theChainGoesOnWhenTheAppComesBackFromTheBackground() throws Exception {
        ActivityController<MyActivity> home = Robolectric.buildActivity(MyActivity.class).setup();
        // Pausing and stopping right after setup puts the home screen in the background while the
        // chain is running.
        home.pause().stop();
        // Waits for the first table while stopped, then lets 3000 ms more pass before the screen
        // comes back and the chain must reach its end.
        AppTestSupport.idleUntil(() -> row("t_usefulcontact") != null);
        AppTestSupport.idleFor(3000);
        home.start().resume();
        AppTestSupport.idleUntil(StartupTest::chainDone);
    }

    @Test
    public void videoButtonOpensTheCachedVideoOrElseTheBuiltInOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        NetworkInfo online = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The mobile network reads as disconnected before the home screen starts, so the video
        // button must open its built-in video.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, offline);
        MyActivity home = HomeScreenTest.startHome();
        home.findViewById(R.id.img_video).performClick();
        assertEquals("http://www.youtube.com/watch?v=CAXc6RotDCg", shadowOf(home).getNextStartedActivity().getDataString());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online);
        MyActivity again = HomeScreenTest.startHome();
        // Back online, the about-Penang row gets cached; the extra 500 ms lets the screen use it,
        // so the same button then opens the cached video instead.
        AppTestSupport.idleUntil(() -> row("t_aboutpenang") != null);
        AppTestSupport.idleFor(500);
        again.findViewById(R.id.img_video).performClick();
        assertEquals("http://www.youtube.com/watch?v=PNGtour2026", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutPenangRequestFailuresShowTheirMessages() throws Exception {
        String about = AppTestSupport.readCmsFile("content/1436341010.json");
        try {
            // Inserts "_http_status": 500 after the first brace of the about-Penang file; the
            // dialog for that failure must show CONNECTION_ERROR3.
            AppTestSupport.writeCmsFile("content/1436341010.json", about.replaceFirst("\\{", "{\"_http_status\": 500,"));
            MyActivity home = HomeScreenTest.startHome();
            AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(home.getString(R.string.CONNECTION_ERROR3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            AppTestSupport.writeCmsFile("content/1436341010.json", about);
        }

        String data = Globarvar.Data;
        // Clears the dialog from the first case so the wait below only sees a new one.
        ShadowAlertDialog.reset();
        try {
            // Nothing listens on port 1 of the loopback address, so the connection itself fails
            // and the message must be CONNECTION_ERROR1.
            Globarvar.Data = "http://127.0.0.1:1/index.php/protocol/";
            MyActivity home = HomeScreenTest.startHome();
            AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.CONNECTION_ERROR1), shadowOf(dialog).getMessage());
        } finally {
            Globarvar.Data = data;
        }
    }
}
