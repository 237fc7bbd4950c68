/*
 * Starts the activity named by the package's launcher intent under Robolectric and prints what the
 * start produced, without asserting anything. It reports the URL the WebView loaded during
 * onCreate, the class registered as the "Android" JavaScript interface, and the URL once the
 * activity is resumed and visible. It also lists which of three views are visible before and after
 * a page-finished callback. The test fails only if a step throws.
 */
package com.lannevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does, under Robolectric, and prints what it did. Not part of the
 * test suite: README.md tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws ClassNotFoundException {
        // Android installs the manifest's providers before the first activity starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = AppTest.launcherIntent();
        // The class comes from the intent's component rather than being named here, so whatever
        // the manifest marks as launcher is started; asSubclass throws if it is not an Activity.
        Class<? extends Activity> launcherActivity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create has run at this point, so the URL printed next is the one onCreate loaded
        // before start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherActivity, intent).create();
        Activity activity = controller.get();
        WebView webView = activity.findViewById(R.id.msw_view);
        System.out.println("Started " + intent.getComponent().flattenToShortString());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript bridge \"Android\": "
                + shadowOf(webView).getJavascriptInterface("Android").getClass().getName());
        controller.start().postCreate(null).resume().visible();
        System.out.println("After the first layout the page got: " + shadowOf(webView).getLastLoadedUrl());
        printViews(activity, "Before the page finished");
        // Nothing calls onPageFinished here on its own, so the test calls the page client with the
        // WebView's current URL to see the views change.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        printViews(activity, "After the page finished");
    }

    private static void printViews(Activity activity, String when) {
        String shown = "";
        // Each of these ids must exist in the layout; findViewById returning null would throw on
        // getVisibility. If none is visible, the line ends right after "shown:".
        for (int id : new int[] {R.id.msw_view, R.id.msw_welcome, R.id.msw_loading_progress}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown += " " + activity.getResources().getResourceEntryName(id);
            }
        }
        System.out.println(when + ", shown:" + shown);
    }
}
