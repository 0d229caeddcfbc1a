/*
 * Drives the About Penang and Getting around screens from MyActivity's buttons against the local
 * CMS server, checking each screen's content, its back and home buttons, and its single refresh
 * after 3 s. Each test starts the home screen through startHome, which waits until the needed
 * tables are cached in the app's database. Screens are then opened with open and closed with
 * close, which also destroys their controllers. Content changes are made by rewriting the server's
 * files and restoring them in finally. Progress is measured through the server's request log,
 * using gets and cmsRequests, through cached rows read by row, and through the page the WebView
 * last loaded.
 */
package com.galvitia.penangtourism;

import static com.galvitia.penangtourism.AppTestSupport.cmsRequests;
import static com.galvitia.penangtourism.AppTestSupport.idleUntil;
import static com.galvitia.penangtourism.AppTestSupport.readCmsFile;
import static com.galvitia.penangtourism.AppTestSupport.writeCmsFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * About Penang and Getting around screens, opened from the home screen's buttons against the CMS
 * stand-in: the zip pages (download, unzip, shown from disk, Cancel), bus routes, route map, top 5
 * and useful contacts, each with its back/home buttons and its one refresh after 3 s.
 */
@RunWith(CmsTestRunner.class)
public class GuideScreensTest {

    /**
     * Panel buttons clicked on the home screen before a screen's own button: About Penang needs
     * one, Getting around needs two in order.
     */
    private static final int[] ABOUT = {R.id.img_aboutpenang};
    private static final int[] AROUND = {R.id.img_guide, R.id.img_gettingaround};

    /** The zip screens: home panel, home button, screen, cache table, content key (= page folder). */
    private static final Object[][] ZIP_SCREENS = {
            {ABOUT, R.id.img_overview, OverviewActivity.class, "t_aboutpenang", "Overview"},
            {ABOUT, R.id.img_history, HistoryActivity.class, "t_aboutpenang", "History"},
            {ABOUT, R.id.img_climate, ClimateActivity.class, "t_aboutpenang", "Climate"},
            {ABOUT, R.id.img_language, LanguageActivity.class, "t_aboutpenang", "Language"},
            {ABOUT, R.id.img_religion, ReligionActivity.class, "t_aboutpenang", "Religion"},
            {ABOUT, R.id.img_food, FoodActivity.class, "t_aboutpenang", "Food"},
            {ABOUT, R.id.img_shopping, ShoppingActivity.class, "t_aboutpenang", "Shopping"},
            {ABOUT, R.id.img_transport, TransportActivity.class, "t_aboutpenang", "Transportation"},
            {AROUND, R.id.img_penangbus, PenangbusActivity.class, "t_gettingaround", "Bus_Info"},
            {AROUND, R.id.img_fare, FareActivity.class, "t_gettingaround", "Fare"},
    };

    @Test
    public void zipScreensDownloadUnzipShowFromDiskThenTakeTheNewPageOnRefresh() throws Exception {
        // Both tables must be cached first, because zipName reads the zip link from the cached
        // reply.
        MyActivity home = startHome("t_aboutpenang", "t_gettingaround");
        for (Object[] s : ZIP_SCREENS) {
            String table = (String) s[3], key = (String) s[4];
            // The zip name doubles as the page's cache folder, so page() can build the expected
            // file URL from it.
            String zip = zipName(table, key);
            int gets = gets(zip);
            ActivityController<? extends Activity> first = open(home, s);
            // The looper clock stands still, so the 3 s refresh cannot start a second download.
            runUntil(() -> page(zip, key).equals(loaded(first.get())));
            assertTrue(key, new File(page(zip, key).substring("file://".length())).exists());
            // The first open fetches the zip exactly once.
            assertEquals(key, gets + 1, gets(zip));
            close(first, R.id.img_back, home);

            // The page inside the zip's folder, e.g. files/zips/Fare/Fare/Fare.html for the key
            // Fare.
            String html = "files/zips/" + key + "/" + key + "/" + key + ".html", text = readCmsFile(html);
            try {
                // After this edit, the refreshed reply must offer the page under a new zip name;
                // the wait below checks for that.
                writeCmsFile(html, text + "<p>Updated.</p>");
                ActivityController<? extends Activity> second = open(home, s);
                // On opening, the second screen shows the cached page from disk at once, before
                // any refresh.
                assertEquals(key, page(zip, key), loaded(second.get()));
                if (s[2] != ClimateActivity.class) { // Climate asks the CMS only when nothing is cached
                    // Waits until the refresh has cached a reply with a different zip name and the
                    // WebView has loaded that zip's page.
                    idleUntil(() -> !zip.equals(zipName(table, key))
                            && page(zipName(table, key), key).equals(loaded(second.get())));
                }
                // The old zip was still fetched only once, so the second open did not download it
                // again.
                assertEquals(key, gets + 1, gets(zip));
                close(second, R.id.img_home, home);
            } finally {
                // Restores the page so that later screens in the loop and other tests see the
                // original content.
                writeCmsFile(html, text);
            }
        }
    }

    @Test
    public void cancelStopsAStalledZipDownloadAndRemovesItsFolder() throws Exception {
        MyActivity home = startHome();
        // The About Penang and Getting around content files, holding {zip:<key>} wherever a zip
        // link goes.
        String aboutFile = "content/1436341010.json", aroundFile = "content/1436841979.json";
        String about = readCmsFile(aboutFile), around = readCmsFile(aroundFile);
        ServerSocket[] stalls = new ServerSocket[ZIP_SCREENS.length];
        try {
            String about2 = about, around2 = around;
            for (int i = 0; i < stalls.length; i++) { // a host that takes the request and never answers
                // A socket on a free loopback port with a backlog of 5; it accepts a connection
                // but never answers.
                stalls[i] = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                // The accept gives up after 20 s, so a screen that never connects fails the test
                // instead of hanging it.
                stalls[i].setSoTimeout(20000);
                String key = (String) ZIP_SCREENS[i][4];
                String url = "http://127.0.0.1:" + stalls[i].getLocalPort() + "/" + key + "-stalled.zip";
                about2 = about2.replace("{zip:" + key + "}", url);
                around2 = around2.replace("{zip:" + key + "}", url);
            }
            writeCmsFile(aboutFile, about2);
            writeCmsFile(aroundFile, around2);
            // The tables must be cached before a screen is opened, since each screen reads its zip
            // link from the cached reply.
            waitCached("t_aboutpenang", "t_gettingaround");
            for (int i = 0; i < stalls.length; i++) {
                String key = (String) ZIP_SCREENS[i][4];
                ActivityController<? extends Activity> c = open(home, ZIP_SCREENS[i]);
                // Blocks until the app connects for the download; from then on it waits forever
                // for the reply.
                Socket download = stalls[i].accept();
                File folder = new File(Environment.getExternalStorageDirectory(), "html_penang/" + key + "-stalled");
                // The zip file is created inside the folder before any data arrives.
                assertTrue(key, new File(folder, key + "-stalled.zip").exists());
                ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
                // Counts content requests so far, so that the refresh request can be detected.
                int asked = cmsRequests("/index.php/protocol/");
                // Moves the looper clock past the screen's 3 s refresh.
                AppTestSupport.idleFor(3500);
                if (ZIP_SCREENS[i][2] != ClimateActivity.class) { // its refresh reply comes while it downloads
                    idleUntil(() -> cmsRequests("/index.php/protocol/") > asked);
                    AppTestSupport.idleFor(1000);
                }
                // The refresh must not have replaced the download's progress dialog.
                assertSame(key, dialog, ShadowDialog.getLatestDialog());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(key, dialog.isShowing());
                // Cancel must delete the download's folder as well as close the dialog.
                assertFalse(key, folder.exists());
                stalls[i].close();
                download.close(); // the download fails now; a loop still running would make the folder again
                // Gives any download still running time to fail and recreate the folder before the
                // check below.
                Thread.sleep(300);
                assertFalse(key, folder.exists());
                close(c, R.id.img_back, home); // so that its refresh after 3 s cannot start a new download
            }
        } finally {
            writeCmsFile(aboutFile, about);
            writeCmsFile(aroundFile, around);
            for (ServerSocket stall : stalls) {
                if (stall != null) {
                    stall.close();
                }
            }
        }
    }

    @Test
    public void aFailedZipDownloadClosesItsDialogWithTheAlertAndIsNotTriedAgain() throws Exception {
        MyActivity home = startHome();
        String[] files = {"content/1436341010.json", "content/1436841979.json", "content/1436759540.json"};
        String[] texts = new String[files.length];
        try {
            for (int i = 0; i < files.length; i++) { // every zip link answers 404
                texts[i] = readCmsFile(files[i]);
                // Rewrites every zip link so the server answers 404: {zip:Fare} becomes
                // {base}/files/zips/missing_Fare.zip.
                writeCmsFile(files[i], texts[i].replaceAll("\\{zip:(\\w+)\\}", "{base}/files/zips/missing_$1.zip"));
            }
            // Waits for all three tables so that every screen reads the rewritten links.
            waitCached("t_aboutpenang", "t_gettingaround", "t_top");
            for (Object[] s : ZIP_SCREENS) {
                ActivityController<? extends Activity> c = open(home, s);
                assertFailedOnce("missing_" + s[4]);
                close(c, R.id.img_back, home);
            }
            // Top 5 opens from the home screen's main panel, so no panel buttons are clicked
            // first.
            ActivityController<Top5Activity> top5 = open(home, Top5Activity.class, new int[0], R.id.img_top5);
            shadowOf((ListView) top5.get().findViewById(R.id.listview)).performItemClick(0);
            assertFailedOnce("missing_top5_heritage");
            close(top5, R.id.img_back, home);
            ActivityController<BusrouteActivity> routes = open(home, BusrouteActivity.class, AROUND, R.id.img_busroute);
            // A region is picked first, and then its first route, whose zip link is missing.
            shadowOf((ListView) routes.get().findViewById(R.id.listview)).performItemClick(0);
            shadowOf((ListView) routes.get().findViewById(R.id.listview2)).performItemClick(0);
            assertFailedOnce("missing_route_101");
            close(routes, R.id.img_back, home);
        } finally {
            for (int i = 0; i < files.length; i++) {
                if (texts[i] != null) {
                    writeCmsFile(files[i], texts[i]);
                }
            }
        }
    }

    @Test
    public void busRoutesListRoutesOnceAfterRefreshAndShowARoutePageFromDiskTheSecondTime() throws Exception {
        MyActivity home = startHome("t_gettingaround");
        String file = "content/1436841979.json", content = readCmsFile(file);
        try {
            ActivityController<BusrouteActivity> c = open(home, BusrouteActivity.class, AROUND, R.id.img_busroute);
            BusrouteActivity a = c.get();
            ListView regions = a.findViewById(R.id.listview), routes = a.findViewById(R.id.listview2);
            assertEquals(Arrays.asList("Penang Island", "Seberang Perai"), titles(regions));
            // The cached stamp is kept so the wait below can tell when the refresh has stored a
            // new reply.
            String stamp = row("t_gettingaround", "last_updated_at");
            writeCmsFile(file, content.replace("CAT Free Shuttle - George Town", "CAT Free Shuttle - Jetty"));
            idleUntil(() -> !stamp.equals(row("t_gettingaround", "last_updated_at")));
            // The region list must stay the same after the refresh, without duplicate rows.
            assertEquals(Arrays.asList("Penang Island", "Seberang Perai"), titles(regions));
            shadowOf(regions).performItemClick(0);
            // The route list is built from the refreshed reply, so the edited route name shows.
            assertEquals(Arrays.asList("101 Weld Quay - Teluk Bahang", "102 Airport - Teluk Bahang",
                    "CAT Free Shuttle - Jetty"), titles(routes));

            // The zip of the first Penang Island route, as named in the cached reply.
            String zip = name(new JSONObject(row("t_gettingaround", "informationJason")).getJSONArray("Data")
                    .getJSONObject(0).getJSONObject("linksData").getJSONArray("Bus_Route_Penang_Island")
                    .getJSONObject(0).getString("File_Name"));
            int gets = gets(zip);
            shadowOf(routes).performItemClick(0);
            idleUntil(() -> page(zip, "101").equals(loaded(a)));
            assertEquals("101 Weld Quay - Teluk Bahang", ((TextView) a.findViewById(R.id.text_tittle3)).getText().toString());
            a.findViewById(R.id.img_back3).performClick();
            // The page's back button returns to the route list, the screen's second page.
            assertEquals(View.VISIBLE, a.findViewById(R.id.rl_secondpage).getVisibility());
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(routes).performItemClick(0);
            // The second tap loads the page from disk at once, without running the looper.
            assertEquals(page(zip, "101"), loaded(a));
            AppTestSupport.idleFor(500);
            // No new dialog means no second download was started; the request count below confirms
            // this.
            assertSame(before, ShadowDialog.getLatestDialog());
            assertEquals(gets + 1, gets(zip));

            a.findViewById(R.id.img_back3).performClick();
            // Two backs return from the page to the route list and then to the regions.
            a.findViewById(R.id.img_back2).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rl_firstpage).getVisibility());
            close(c, R.id.img_back, home);
            // A fresh open of the screen, closed this time with home.
            close(open(home, BusrouteActivity.class, AROUND, R.id.img_busroute), R.id.img_home, home);
        } finally {
            writeCmsFile(file, content);
        }
    }

    @Test
    public void top5ListsTypesWithThumbnailsOnceAfterRefreshAndShowsATypePage() throws Exception {
        MyActivity home = startHome("t_top");
        String file = "content/1436759540.json", content = readCmsFile(file);
        try {
            ActivityController<Top5Activity> c = open(home, Top5Activity.class, new int[0], R.id.img_top5);
            Top5Activity a = c.get();
            ListView list = a.findViewById(R.id.listview);
            assertEquals(Arrays.asList("Top 5 Heritage Sites", "Top 5 Street Food", "Top 5 Beaches"), titles(list));
            ImageView thumb = list.getAdapter().getView(0, null, list).findViewById(R.id.img_logo);
            // The row starts with the thumsnail placeholder; it counts as loaded once another
            // drawable has replaced it.
            idleUntil(() -> thumb.getDrawable() != null && resId(thumb.getDrawable()) != R.drawable.thumsnail);

            String stamp = row("t_top", "last_updated_at");
            // Renames the third list entry so that the refresh can be seen in the list.
            writeCmsFile(file, content.replace("\"Top 5 Beaches\"", "\"Top 5 Islands\""));
            idleUntil(() -> !stamp.equals(row("t_top", "last_updated_at")));
            assertEquals(Arrays.asList("Top 5 Heritage Sites", "Top 5 Street Food", "Top 5 Islands"), titles(list));

            // The zip of the first Top 5 entry, whose page key is Heritage.
            String zip = name(new JSONObject(row("t_top", "informationJason")).getJSONArray("Data")
                    .getJSONObject(0).getString("File_Name"));
            int gets = gets(zip);
            shadowOf(list).performItemClick(0);
            // The heading is set on tap, while the page still loads in the background.
            assertEquals("Top 5 Heritage Sites", ((TextView) a.findViewById(R.id.text_tittle)).getText().toString());
            idleUntil(() -> page(zip, "Heritage").equals(loaded(a)));
            assertEquals(gets + 1, gets(zip));
            a.findViewById(R.id.img_back2).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rl_firstpage).getVisibility());
            close(c, R.id.img_back, home);
            close(open(home, Top5Activity.class, new int[0], R.id.img_top5), R.id.img_home, home);
        } finally {
            writeCmsFile(file, content);
        }
    }

    @Test
    public void routeMapShowsTheImageZoomableThenThePlaceholderWhenTheRefreshedContentHasNone() throws Exception {
        MyActivity home = startHome("t_gettingaround");
        String file = "content/1436841979.json", content = readCmsFile(file);
        try {
            ActivityController<RoutemapActivity> c = open(home, RoutemapActivity.class, AROUND, R.id.img_routemap);
            ImageView map = c.get().findViewById(R.id.t_imageview);
            // The map is shown in a TouchImageView so that it can be zoomed.
            assertTrue(map instanceof api.TouchImageView);
            // The progress bar is already hidden when the screen opens.
            assertEquals(View.GONE, c.get().findViewById(R.id.rl_progressbar).getVisibility());
            idleUntil(() -> map.getDrawable() != null);
            // A real image has been loaded in place of the placeholder.
            assertNotEquals(R.drawable.thumsnail, resId(map.getDrawable()));
            RectF shown = new RectF(0, 0, map.getDrawable().getIntrinsicWidth(), map.getDrawable().getIntrinsicHeight());
            map.getImageMatrix().mapRect(shown);              // the whole map fits the view on opening
            assertTrue(shown.left >= 0 && shown.top >= 0 && shown.right <= map.getWidth() && shown.bottom <= map.getHeight());

            // Empties the route map link so that the refreshed content has no image.
            writeCmsFile(file, content.replace("\"{base}/files/images/route_map.png\"", "\"\""));
            // With no image in the content, the view falls back to the placeholder.
            idleUntil(() -> resId(map.getDrawable()) == R.drawable.thumsnail);
            // The empty link has been stored in the cache as well.
            assertEquals("", new JSONObject(row("t_gettingaround", "informationJason")).getJSONArray("Data")
                    .getJSONObject(0).getString("Route_Map"));
            close(c, R.id.img_back, home);
            close(open(home, RoutemapActivity.class, AROUND, R.id.img_routemap), R.id.img_home, home);
        } finally {
            writeCmsFile(file, content);
        }
    }

    @Test
    public void usefulContactsListByCategoryOfferTheNumbersAndDialTheChosenOne() throws Exception {
        MyActivity home = startHome("t_usefulcontact");
        String file = "content/1436865260.json", content = readCmsFile(file);
        try {
            ActivityController<UsefulcontactActivity> c = open(home, UsefulcontactActivity.class, AROUND, R.id.img_usefulcontact);
            UsefulcontactActivity a = c.get();
            ListView categories = a.findViewById(R.id.listview), contacts = a.findViewById(R.id.listview2);
            assertEquals(Arrays.asList("Emergency", "Hospitals", "Tourist Information"), titles(categories));
            String stamp = row("t_usefulcontact", "last_updated_at");
            // Adds a Ferries contact at the front of Data, whose name contains a comma and which
            // has only a second phone number.
            writeCmsFile(file, content.replace("\"Data\": [", "\"Data\": [{\"id\": \"9\", \"Name\": \"Swettenham Pier, Weld Quay\","
                    + " \"Phone1\": \"\", \"Phone2\": \"+604-000 2501\", \"Phone3\": \"\", \"Category\": \"Ferries\"},"));
            idleUntil(() -> !stamp.equals(row("t_usefulcontact", "last_updated_at")));
            // Categories follow their first appearance in Data, so Ferries now comes first.
            assertEquals(Arrays.asList("Ferries", "Emergency", "Hospitals", "Tourist Information"), titles(categories));
            shadowOf(categories).performItemClick(0); // a name with a comma, a second number only
            assertEquals(Arrays.asList("Swettenham Pier, Weld Quay"), titles(contacts));
            shadowOf(contacts).performItemClick(0);
            // The dialog lists only non-empty numbers, so item 0 is Phone2 here.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The number is dialled without spaces or dashes: "+604-000 2501" becomes
            // tel:+6040002501.
            assertEquals("tel:+6040002501", shadowOf(a).getNextStartedActivity().getDataString());
            a.findViewById(R.id.img_back2).performClick();

            shadowOf(categories).performItemClick(1);
            // The second page's title shows the chosen category.
            assertEquals("Emergency", ((TextView) a.findViewById(R.id.txt_tittle2)).getText().toString());
            assertEquals(Arrays.asList("Police and Ambulance", "Fire and Rescue", "Tourist Police George Town"),
                    titles(contacts));
            shadowOf(contacts).performItemClick(0);
            ShadowAlertDialog call = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Call", call.getTitle().toString());
            // The dialog lists this contact's numbers in order; item 1 is the second one.
            assertEquals(Arrays.asList("999", "112"), Arrays.asList(call.getItems()).stream()
                    .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
            call.clickOnItem(1);
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:112", dial.getDataString());

            a.findViewById(R.id.img_back2).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.rl_firstpage).getVisibility());
            close(c, R.id.img_back, home);
            close(open(home, UsefulcontactActivity.class, AROUND, R.id.img_usefulcontact), R.id.img_home, home);
        } finally {
            writeCmsFile(file, content);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The home screen as the launcher starts it, once the start-up refresh has cached the tables. */
    private static MyActivity startHome(String... tables) throws Exception {
        MyActivity home = HomeScreenTest.startHome();
        // File.delete returns true only if the folder existed and was empty, so the storage folder
        // must be removed and empty here.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "html_penang").delete()); // as before storage was granted
        // Removes every intent the home screen started at start-up, so that open later reads only
        // the intent of its own click.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // nothing the home screen started at start-up concerns these screens
        }
        waitCached(tables);
        return home;
    }

    private static void waitCached(String... tables) throws Exception {
        for (String table : tables) {
            // row returns null while the table has no row; the wait ends once a reply has been
            // cached.
            idleUntil(() -> row(table, "informationJason") != null);
        }
    }

    private static ActivityController<? extends Activity> open(MyActivity home, Object[] screen) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) screen[2];
        return open(home, cls, (int[]) screen[0], (Integer) screen[1]);
    }

    /** Shows the home panel, clicks the screen's button and starts the intent it sent. */
    private static <T extends Activity> ActivityController<T> open(MyActivity home, Class<T> cls, int[] panel, int button) {
        for (int id : panel) {
            home.findViewById(id).performClick();
        }
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails if the button started a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built straight from the sent intent and set up to the resumed state.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Clicks the screen's back or home button; home also brings the home screen's main panel back. */
    private static void close(ActivityController<? extends Activity> c, int button, MyActivity home) {
        c.get().findViewById(button).performClick();
        // Both buttons must finish the screen.
        assertTrue(c.get().isFinishing());
        // Any button other than back is taken to be home, and home must bring back the main panel
        // and hide both sub-panels.
        if (button != R.id.img_back) {
            assertEquals(View.VISIBLE, home.findViewById(R.id.sv_main).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.sv_gettingaround).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.sv_aboutpenang).getVisibility());
        }
        // Drives the screen through to destroyed so that its delayed refresh cannot start new
        // work.
        c.pause().stop().destroy();
    }

    /** Runs what is due on the main looper without moving its clock, until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // idle runs only tasks already due, so a task delayed by 3 s never runs; idleUntil
            // instead moves the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The download of the zip failed once: its dialog is closed and the download-failed alert shows. */
    private static void assertFailedOnce(String zip) throws Exception {
        // Waits until the latest dialog is no longer the progress dialog and is showing.
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(zip, shadowOf(alert).getMessage().toString().startsWith("Download fail."));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every other dialog shown so far must be closed by now, the progress dialog included.
            assertTrue(zip, dialog == alert || !dialog.isShowing());
        }
        // Gives a retry time to reach the server before the request count is checked.
        Thread.sleep(300);
        // The missing zip must have been requested exactly once.
        assertEquals(zip, 1, cmsRequests("GET /files/zips/" + zip + ".zip 404"));
        // Dismisses the alert so that the next screen starts without an open dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String row(String table, String column) {
        // Reads the table's first row through MyActivity's static database helper.
        Cursor cursor = MyActivity.dbw.readDB(table);
        try {
            // Returns null when the table is empty; the cursor is closed in either case.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The zip's name (its cache folder) for a content key of the cached reply. */
    private static String zipName(String table, String key) throws Exception {
        // Takes the link under the key in the cached reply's first Data entry and returns its file
        // name.
        return name(new JSONObject(row(table, "informationJason")).getJSONArray("Data").getJSONObject(0).getString(key));
    }

    private static String name(String url) {
        // A URL ending /zips/abc.zip gives abc; every ".zip" in the name is removed.
        return url.substring(url.lastIndexOf('/') + 1).replace(".zip", "");
    }

    private static String page(String zip, String key) {
        // Where the app unzips a page: html_penang/<zip>/unzip/<key>/<key>.html under external
        // storage, as a file URL.
        return "file://" + Environment.getExternalStorageDirectory() + "/html_penang/" + zip + "/unzip/" + key + "/" + key + ".html";
    }

    private static String loaded(Activity activity) {
        // The URL last given to the screen's WebView, or null if none has been loaded.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static int gets(String zip) throws Exception {
        // Counts the server's log lines for a successful GET of the zip.
        return cmsRequests("GET /files/zips/" + zip + ".zip 200");
    }


    private static int resId(Drawable drawable) {
        assertNotNull(drawable);
        // The resource the drawable was made from, so placeholder and loaded images can be told
        // apart.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, and its title is read from txt_tittle.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.txt_tittle)).getText().toString());
        }
        return titles;
    }
}
