package com.galvitia.penangtourism;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Does the host's part for a run of the app: starts the launcher activity as the launcher would,
 * lets the main looper run until the start-up requests are answered by the CMS stand-in, prints
 * the home screen's texts and writes a screenshot to target/home.png.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(CmsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        System.out.println("CMS stand-in: " + AppTestSupport.cmsUrl());
        MyActivity activity = HomeScreenTest.startHome();
        AppTestSupport.idleUntil(() -> AppTestSupport.cmsLog().contains("/protocol/1458788757"));
        AppTestSupport.idleFor(1000);
        System.out.println("CMS stand-in requests:\n" + AppTestSupport.cmsLog());
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen texts:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
