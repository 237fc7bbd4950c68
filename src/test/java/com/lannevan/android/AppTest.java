package com.lannevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app as Android does and plays the page's part, for the tests of each job. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    /** The URL that onCreate loaded. */
    public String startUrl;

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lannevan.android");
    }

    public void launch() {
        launch(launcherIntent());
    }

    public void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.msw_view);
        startUrl = shadowOf(webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
    }

    public MainActivity.JsBridge bridge() {
        return (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    public String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the bridge from a thread of its own with a looper, as the WebView's JavaBridge thread is,
     * then runs what it posted to the main thread.
     */
    public static void onBridgeThread(Call call) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            Looper.prepare();
            try {
                call.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        thread.start();
        thread.join(10000);
        if (failure[0] != null) throw new AssertionError(failure[0]);
        idle();
    }

    /** A call of the page's to the bridge. */
    public interface Call {
        void run() throws Exception;
    }

    /** Runs the main thread's work until the condition holds or ten seconds pass. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
