/*
 * Robolectric tests of the home activity: startHome builds MyActivity from a launcher intent and
 * runs it through setup, and the other test classes start the app the same way. One test checks
 * the start-up state and then steps between the home panels with clicks and back presses. Another
 * clicks every home button and builds the screen that each one starts. A third checks the gurney
 * button, which opens a store page unless the package manager resolves a launcher activity in that
 * other package. Each test starts its own activity, and started intents are taken from its
 * shadow's queue in click order.
 */
package com.galvitia.penangtourism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.galvitia.penangtourism.About.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import utils.Globarvar;

/** The start from the launcher, the home panels and the home screen's buttons. */
@RunWith(CmsTestRunner.class)
public class HomeScreenTest {

    /**
     * setup() drives the activity through create, start, resume and visible, so its views exist
     * and the start-up permission request has been made by the time it returns.
     */
    static MyActivity startHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
    }

    /**
     * Looks only at the view's own visibility flag, not at its parents'; an id missing from the
     * layout throws here rather than failing the assertion.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startsFromTheLauncherAndStepsBetweenThePanels() {
        MyActivity home = startHome();
        assertTrue(home.getApplication() instanceof Globarvar);
        assertEquals("v2.50.0", ((android.widget.TextView) home.findViewById(R.id.tv_Version)).getText().toString());
        // Compared as lists, so both the set of permissions asked for at start and their order
        // must match.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        assertTrue(shown(home, R.id.sv_main));

        // The guide panel replaces the main one and shows the back image; getting-around then
        // opens one level deeper.
        home.findViewById(R.id.img_guide).performClick();
        assertTrue(shown(home, R.id.sv_guide) && !shown(home, R.id.sv_main) && shown(home, R.id.img_back));
        home.findViewById(R.id.img_gettingaround).performClick();
        assertTrue(shown(home, R.id.sv_gettingaround) && !shown(home, R.id.sv_guide));
        // Each back press goes up one level, from getting-around to guide and then to main, where
        // the back image is hidden again.
        home.onBackPressed();
        assertTrue(shown(home, R.id.sv_guide) && !shown(home, R.id.sv_gettingaround));
        home.onBackPressed();
        assertTrue(shown(home, R.id.sv_main) && !shown(home, R.id.img_back));

        home.findViewById(R.id.img_aboutpenang).performClick();
        assertTrue(shown(home, R.id.sv_aboutpenang) && !shown(home, R.id.sv_main));
        // The home text returns to the main panel from the about-Penang panel without using back.
        home.findViewById(R.id.text_home).performClick();
        assertTrue(shown(home, R.id.sv_main) && !shown(home, R.id.sv_aboutpenang));

        // On the main panel the first back only shows the toast and keeps the activity open; the
        // second back finishes it.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void eachButtonOpensTheScreenItNames() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the home starts, so any location check made by the screens opened below
        // finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MyActivity home = startHome();
        // Each row pairs a button id with the activity it must start; several buttons share one
        // class, for example four open WhatsnearbyActivity and five open AboutActivity, so only
        // the class is checked.
        Object[][] buttons = {
                {R.id.img_eCoupon, eCouponActivity.class}, {R.id.img_ContactUs, ContactUsActivity.class},
                {R.id.img_Download, DownloadActivity.class}, {R.id.img_penangtravel, TravelActivity.class},
                {R.id.img_top5, Top5Activity.class}, {R.id.img_whatshappen, WhatshappenActivity.class},
                {R.id.img_whatsnearby, WhatsnearbyActivity.class}, {R.id.img_discover, WhatsnearbyActivity.class},
                {R.id.img_indulge, WhatsnearbyActivity.class}, {R.id.img_explore, WhatsnearbyActivity.class},
                {R.id.img_Before, AboutActivity.class}, {R.id.img_Accommodations, AboutActivity.class},
                {R.id.img_Penang_Weather, AboutActivity.class}, {R.id.img_Culture, AboutActivity.class},
                {R.id.img_Transportation, AboutActivity.class}, {R.id.img_overview, OverviewActivity.class},
                {R.id.img_history, HistoryActivity.class}, {R.id.img_climate, ClimateActivity.class},
                {R.id.img_language, LanguageActivity.class}, {R.id.img_religion, ReligionActivity.class},
                {R.id.img_food, FoodActivity.class}, {R.id.img_shopping, ShoppingActivity.class},
                {R.id.img_transport, TransportActivity.class}, {R.id.img_usefulcontact, UsefulcontactActivity.class},
                {R.id.img_penangbus, PenangbusActivity.class}, {R.id.img_routemap, RoutemapActivity.class},
                {R.id.img_busroute, BusrouteActivity.class}, {R.id.img_fare, FareActivity.class},
        };
        // getNextStartedActivity removes the intent from the queue, so each pass sees only the
        // intent started by its own click.
        for (Object[] button : buttons) {
            home.findViewById((Integer) button[0]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            // The screen is built from the captured intent, so it gets the same extras the home
            // screen put in.
            Activity screen = Robolectric.buildActivity(((Class<?>) button[1]).asSubclass(Activity.class), started).setup().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // A child under android.R.id.content means the screen set its content view during
            // setup.
            assertTrue(button[1] + " shows its layout", content.getChildCount() > 0);
        }
    }

    @Test
    public void gurneyOpensTheAppOrElseItsStorePage() {
        MyActivity home = startHome();
        // No launcher activity is known for the other package yet, so the click falls back to an
        // ACTION_VIEW of its store page.
        home.findViewById(R.id.text_gurney).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galvitia.gurneyparagon", store.getDataString());

        // A launcher intent limited to the other package is registered with the shadow package
        // manager, so the app's query for it now resolves.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.galvitia.gurneyparagon");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.galvitia.gurneyparagon";
        info.activityInfo.name = "com.galvitia.gurneyparagon.Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launch, info);
        // With the package resolvable, the same click starts the resolved component instead of the
        // store page.
        home.findViewById(R.id.text_gurney).performClick();
        assertEquals(new ComponentName("com.galvitia.gurneyparagon", "com.galvitia.gurneyparagon.Main"),
                shadowOf(home).getNextStartedActivity().getComponent());
    }
}
