/*
 * Robolectric tests of the contact-us, brochure, PDF and travel-offer screens, each reached by a
 * click on a fresh home screen made in @Before. open and openBrochure capture the started intent,
 * check its target class and build that activity from it. Replies come from the local CMS server
 * asynchronously, so tests wait with idleUntil. Request counts are read from the server's log
 * before a screen opens and compared as differences, so requests made by earlier tests or at
 * start-up do not matter. pull copies the refresh gesture, and the network test switches both
 * connection types off through the connectivity shadow.
 */
package com.galvitia.penangtourism;

import static com.galvitia.penangtourism.AppTestSupport.CMS_DIR;
import static com.galvitia.penangtourism.AppTestSupport.cmsLog;
import static com.galvitia.penangtourism.AppTestSupport.cmsRequests;
import static com.galvitia.penangtourism.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.file.Files;

/** Contact us, brochures and their PDF, the travel offers page, from the home screen. */
@RunWith(CmsTestRunner.class)
public class OthersScreensTest {

    /**
     * Compared verbatim with what the app shows in its error text and dialog.
     */
    private static final String NETWORK_TEXT = "Network connection failesd.\nPlease check internet connectivity.";
    /**
     * Reassigned before every test, so each test clicks on its own home screen.
     */
    private MyActivity home;

    @Before
    public void startApp() {
        home = HomeScreenTest.startHome();
    }

    @Test
    public void contactUsShowsContactsAndSocialLinksOnFirstRunAndPullAsksAgain() throws Exception {
        // Baseline counts of successful replies for the contacts path and the social-links path.
        int contacts = cmsRequests("/protocol/1604039865 200"), social = cmsRequests("/protocol/1606107923 200");
        ContactUsActivity screen = open(R.id.img_ContactUs, ContactUsActivity.class);
        ListView list = screen.findViewById(R.id.lv_Conatct);
        // The two contact rows appear only after the reply has been parsed and the adapter set.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Instagram has no link and stays hidden; the three icons below are visible, and each
        // click opens the link at the same index in links.
        assertEquals(View.GONE, screen.findViewById(R.id.img_Instagram).getVisibility());
        int[] icons = {R.id.img_Facebook, R.id.img_Twitter, R.id.img_Website};
        String[] links = {"https://www.facebook.com/penangtourism.example",
                "https://twitter.com/penangtourism_example", "https://www.penangtourism.example"};
        for (int i = 0; i < icons.length; i++) {
            assertTrue(screen.findViewById(icons[i]).isShown());
            screen.findViewById(icons[i]).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }

        // With a null convertView the adapter inflates a fresh row for position 0, the first
        // contact.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Penang Global Tourism", ((TextView) row.findViewById(R.id.tv_Title)).getText().toString());
        row.findViewById(R.id.tv_PhoneNo).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+604-000 4001", dial.getDataString());
        row.findViewById(R.id.tv_Email).performClick();
        // The email click starts a chooser; the send intent with the address list is carried in
        // its EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@penangtourism.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // first run, then the once-a-screen refresh 3 s later: each asked twice
        idleUntil(() -> cmsRequests("/protocol/1606107923 200") == social + 2);
        // By the time social has been asked twice, contacts must have been asked twice as well.
        assertEquals(contacts + 2, cmsRequests("/protocol/1604039865 200"));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
        // A pull makes one more contacts request, and the wait also needs the spinner to have been
        // turned off.
        pull(swipe);
        idleUntil(() -> cmsRequests("/protocol/1604039865 200") == contacts + 3 && !swipe.isRefreshing());
    }

    @Test
    public void brochuresFilterPullAndOpenOneInThePdfViewer() throws Exception {
        // Baseline of successful brochure-list replies before the screen opens.
        int asked = cmsRequests("/protocol/1604287466 200");
        DownloadActivity screen = open(R.id.img_Download, DownloadActivity.class);
        ListView list = screen.findViewById(R.id.lv_Document);
        // the first reply fills the list and asks once more (bln_First)
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && cmsRequests("/protocol/1604287466 200") == asked + 2);
        assertEquals("Heritage Trail Map", name(list, 1));
        // The all filter shows three entries instead of two, so position 1 now holds a different
        // brochure.
        screen.findViewById(R.id.rl_All).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Panduan Pelawat Pulau Pinang", name(list, 1));

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
        pull(swipe);
        // Like the contact screen, a pull asks for the list once more and must clear the
        // refreshing flag.
        idleUntil(() -> cmsRequests("/protocol/1604287466 200") == asked + 3 && !swipe.isRefreshing());

        PDFActivity pdf = openBrochure(screen, 0);
        assertEquals("Penang Visitor Guide", ((TextView) pdf.findViewById(R.id.tv_Title)).getText().toString());
        PDFView viewer = pdf.findViewById(R.id.PDFViewer);
        idleUntil(() -> viewer.getLoadedBytes() != null);
        // The viewer must hold exactly the bytes of the file the server serves for the first
        // brochure.
        assertArrayEquals(Files.readAllBytes(CMS_DIR.resolve("files/pdf/penang_visitor_guide.pdf")),
                viewer.getLoadedBytes());
        assertEquals(View.GONE, pdf.findViewById(R.id.tv_Error).getVisibility());
    }

    @Test
    public void missingPdfShowsTheErrorText() throws Exception {
        // The second brochure's file is answered with 404, so the PDF screen shows its error text
        // and hides the viewer and the loading overlay.
        DownloadActivity screen = open(R.id.img_Download, DownloadActivity.class);
        ListView list = screen.findViewById(R.id.lv_Document);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        PDFActivity pdf = openBrochure(screen, 1);
        TextView error = pdf.findViewById(R.id.tv_Error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(cmsLog().contains("/files/pdf/heritage_trail_map.pdf 404"));
        assertEquals("Unable to open this brochure. Please try again later.", error.getText().toString());
        assertEquals(View.GONE, pdf.findViewById(R.id.PDFViewer).getVisibility());
        assertEquals(View.GONE, pdf.findViewById(R.id.rl_Loading).getVisibility());
    }

    @Test
    public void offlineBrochureAndContactUsShowTheNetworkMessage() throws Exception {
        DownloadActivity screen = open(R.id.img_Download, DownloadActivity.class);
        ListView list = screen.findViewById(R.id.lv_Document);
        // The list is loaded while still online; only opening a brochure and the contact screen
        // happen offline.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and wifi are set disconnected, so no connection type reports a network.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }

        // The error is checked right after setup without idling, so the offline message is set
        // during start-up.
        TextView error = openBrochure(screen, 0).findViewById(R.id.tv_Error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(NETWORK_TEXT, error.getText().toString());

        open(R.id.img_ContactUs, ContactUsActivity.class);
        // Contact us reports the same text in an alert dialog rather than in a text view.
        assertEquals(NETWORK_TEXT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void travelOffersPageButtonsWalkItsHistoryAndSetTheirIcons() throws Exception {
        String start = "https://offers.example/";
        String next = "https://offers.example/hotels";
        TravelActivity screen = open(R.id.img_penangtravel, TravelActivity.class);
        WebView webView = screen.findViewById(R.id.webView_travel);
        ShadowWebView shadow = shadowOf(webView);
        // The page loaded first must be the offers start page.
        assertEquals(start, shadow.getLastLoadedUrl());

        // the page is shown, then the user follows a link on it, which finishes loading
        shadow.pushEntryToHistory(start);
        shadow.pushEntryToHistory(next);
        shadow.performSuccessfulPageLoadClientCallbacks();
        // Following the link is passed to the client, which updates the buttons; after it, back
        // and home are enabled and next is disabled.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, next);
        idleUntil(() -> icon(screen, R.id.img_GoBack) == R.drawable.back_black_btn);
        assertEquals(R.drawable.disabled_next_black_btn, icon(screen, R.id.img_Next));
        assertEquals(R.drawable.home_black_btn, icon(screen, R.id.img_Home));

        // The shadow does not run page callbacks on goBack, so onPageFinished is called by hand;
        // at the start page back and home are disabled and next is enabled.
        screen.findViewById(R.id.rl_GoBack).performClick();
        assertEquals(start, webView.getUrl());
        shadow.getWebViewClient().onPageFinished(webView, start);
        assertEquals(R.drawable.disabled_back_black_btn, icon(screen, R.id.img_GoBack));
        assertEquals(R.drawable.next_black_btn, icon(screen, R.id.img_Next));
        assertEquals(R.drawable.disabled_home_black_btn, icon(screen, R.id.img_Home));

        // Forward returns to the second entry, and home reloads the start page.
        screen.findViewById(R.id.rl_Forward).performClick();
        assertEquals(next, webView.getUrl());
        screen.findViewById(R.id.rl_Home).performClick();
        assertEquals(start, shadow.getLastLoadedUrl());

        // a phone link on the page goes to the dialer
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+6042616606"));
        assertEquals("tel:+6042616606", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Fails if the click started a different activity; otherwise builds that activity from the
     * captured intent.
     */
    private <T extends Activity> T open(int button, Class<T> screen) {
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static PDFActivity openBrochure(DownloadActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lv_Document);
        // A null view with id 0 is enough here, since the list's item listener is called with the
        // position only.
        list.performItemClick(null, position, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
    }

    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_Name)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        // The resource id the image's drawable was created from, so icon changes can be compared
        // by resource.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the layout does when the user pulls the list down. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing alone does not call the listener, so the private mListener field is read
        // by reflection; the spinner is set first, as a real pull would, before onRefresh runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

}
