/*
 * Drives the app under Robolectric from the home screen into AboutActivity and into the screens
 * its entries open. Each test starts home with HomeScreenTest.startHome. It opens a module by
 * clicking its home button and building AboutActivity from the intent home started. It waits with
 * idleUntil or idleFor. cmsRequests is read before and after a step to see how many about-protocol
 * requests were made. The cache test checks that a stored row is listed at once and that the 3 s
 * refresh happens only on the first opening.
 */
package com.galvitia.penangtourism;

import static com.galvitia.penangtourism.AppTestSupport.cmsRequests;
import static com.galvitia.penangtourism.AppTestSupport.idleFor;
import static com.galvitia.penangtourism.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.penangtourism.About.AboutActivity;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The About modules (AboutActivity), and WebviewActivity and VideoPlayActivity as AboutActivity reaches them. */
@RunWith(CmsTestRunner.class)
public class AboutModulesTest {

    private MyActivity home;

    @Before
    public void startApp() {
        home = HomeScreenTest.startHome();
    }

    @Test
    public void eachHomeButtonOpensItsModuleWithItsEntries() throws Exception {
        int[] buttons = {R.id.img_Before, R.id.img_Accommodations, R.id.img_Penang_Weather,
                R.id.img_Culture, R.id.img_Transportation};
        String[] titles = {"Before You Go", "Accommodations", "Penang Weather", "Culture & Religion",
                "Transportation"};
        String[][] entries = {{"Visas and entry", "Money matters"},
                {"Heritage hotels in George Town", "Beach resorts at Batu Ferringhi"},
                {"Tropical all year"}, {"Street of Harmony", "Festivals"},
                {"Getting around by bus", "Ferry to the mainland"}};
        // Read before any module is opened, so the final check sees exactly one request across all
        // five openings. The first opening finds an empty cache and fetches; the shared flag stops
        // the rest.
        int asked = cmsRequests("/protocol/1521085927 200");
        home.findViewById(R.id.img_aboutpenang).performClick();
        AboutActivity about = null;
        for (int m = 0; m < buttons.length; m++) {
            about = openModule(buttons[m]);
            ListView list = about.findViewById(R.id.listview);
            // The first module waits for the reply; the later ones list the cached row at once.
            idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            assertEquals(titles[m], ((TextView) about.findViewById(R.id.txt_tittle)).getText().toString());
            assertEquals(entries[m].length, list.getAdapter().getCount());
            for (int i = 0; i < entries[m].length; i++) {
                // Each row is Title, a newline, then Description, so the text before the newline
                // is the title.
                assertEquals(entries[m][i], list.getAdapter().getItem(i).toString().split("\n")[0]);
            }
        }
        assertEquals(asked + 1, cmsRequests("/protocol/1521085927 200"));

        // img_home clicks home's txt_home and then finishes, and home is expected to show its main
        // scroll view again.
        about.findViewById(R.id.img_home).performClick();
        assertTrue(about.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.sv_main).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sv_aboutpenang).getVisibility());
    }

    @Test
    public void cachedModuleIsShownThenRefreshedOncePerRun3sAfterOpening() throws Exception {
        // a row left by an earlier run
        ContentValues values = new ContentValues();
        // An old timestamp that differs from the server's, so the reply replaces this row.
        values.put("last_updated_at", "2020-01-01 00:00:00");
        values.put("informationJason", "{\"Data\":[{\"Module\":\"Before_You_Go\",\"Title\":\"Old entry\","
                + "\"Description\":\"\",\"Image\":\"\",\"Link\":\"\",\"Video\":\"\"}]}");
        MyActivity.dbw.insert("t_aboutus", values);
        int asked = cmsRequests("/protocol/1521085927");

        ListView list = openModule(R.id.img_Before).findViewById(R.id.listview);
        // With an empty Description the row is the title plus a trailing newline.
        assertEquals("Old entry\n", list.getAdapter().getItem(0).toString());
        // Still inside the 3 s delay, so no request has been made yet.
        idleFor(2500);
        assertEquals(asked, cmsRequests("/protocol/1521085927"));
        // Once the delay has passed, the refresh replaces the cache and getList redraws the list
        // with the server's two entries.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Visas and entry", list.getAdapter().getItem(0).toString().split("\n")[0]);
        Cursor row = MyActivity.dbw.readDB("t_aboutus");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertNotEquals("2020-01-01 00:00:00", row.getString(row.getColumnIndex("last_updated_at")));
        row.close();

        // A second opening finds the flag set, so 4 s pass with no new request, and the list is
        // built from the updated cache.
        ListView again = openModule(R.id.img_Before).findViewById(R.id.listview);
        idleFor(4000);
        assertEquals(asked + 1, cmsRequests("/protocol/1521085927"));
        assertEquals(2, again.getAdapter().getCount());
    }

    @Test
    public void webLinkOpensWebviewWhoseButtonsWalkItsHistory() throws Exception {
        String link = "https://www.imi.gov.my/";
        String next = "https://www.imi.gov.my/visa";
        // Entry 0 of Before You Go has a Link, so the click opens WebviewActivity.
        Intent intent = clickEntry(openModule(R.id.img_Before), 0);
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView_General);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(link, shadow.getLastLoadedUrl());
        assertEquals("Visas and entry", ((TextView) web.findViewById(R.id.tv_Title)).getText().toString());

        // the page is shown, then the user follows a link on it
        shadow.pushEntryToHistory(link);
        shadow.pushEntryToHistory(next);
        // The client is handed the followed link directly, and the assertion expects the activity
        // to load it.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, next);
        assertEquals(next, shadow.getLastLoadedUrl());

        // Back and forward move through the pushed history; Home loads the first link again.
        web.findViewById(R.id.rl_GoBack).performClick();
        assertEquals(link, webView.getUrl());
        web.findViewById(R.id.rl_Forward).performClick();
        assertEquals(next, webView.getUrl());
        web.findViewById(R.id.rl_Home).performClick();
        assertEquals(link, shadow.getLastLoadedUrl());

        // a phone link on the page goes to the dialer
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+6042616606"));
        // The true result means the WebView does not load the tel link itself; the activity starts
        // an intent carrying it instead.
        assertEquals("tel:+6042616606", shadowOf(web).getNextStartedActivity().getDataString());

        // opened with no link, the view has no page: Home does nothing
        WebviewActivity empty = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        empty.findViewById(R.id.rl_Home).performClick();
        assertEquals(null, shadowOf((WebView) empty.findViewById(R.id.webView_General)).getLastLoadedUrl());
    }

    @Test
    public void videoOpensVideoPlayActivityWhichHandsItsIdToThePlayer() throws Exception {
        // Entry 0 of Transportation has an empty Link and a Video, so the click handler's second
        // branch applies.
        Intent intent = clickEntry(openModule(R.id.img_Transportation), 0);
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("RapidBus123", intent.getStringExtra("videolink"));
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        YouTubePlayerView player = video.findViewById(R.id.youtube_view);
        // The player loads asynchronously, so the test waits until a video id has been set.
        idleUntil(() -> player.getPlayer().getLoadedVideoId() != null);
        assertEquals("RapidBus123", player.getPlayer().getLoadedVideoId());
    }

    private AboutActivity openModule(int button) {
        home.findViewById(button).performClick();
        // Home only starts the intent; the test builds the activity from it itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    private static Intent clickEntry(AboutActivity about, int position) throws Exception {
        ListView list = about.findViewById(R.id.listview);
        // Waits until the adapter holds the row before clicking; a null view is enough to reach
        // the item click listener.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(null, position, 0);
        return shadowOf(about).getNextStartedActivity();
    }

}
