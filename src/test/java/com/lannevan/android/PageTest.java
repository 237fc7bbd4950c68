/*
 * Tests of the WebView page in MainActivity. They cover the start URL an app link produces, which
 * links stay in the app and which open a browser, offline navigation, the switch from welcome
 * views to the page, load errors, camera and microphone grants by origin, the back key, keyboard
 * reports sent to the page, the SoftKeyboardWatcher registry, and state kept across recreation.
 * Each test launches afresh through AppTest and drives the client objects taken from Robolectric's
 * WebView shadow.
 */
package com.lannevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.scanner.SoftKeyboardWatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageTest extends AppTest {
    @Test
    public void appLinkOnHomeHostLoadsThatPage() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.shop.example/a/produk/7")));
        // A link on the home host keeps its path and gains apk=true and an rid; the rid's value
        // varies, so only its form is matched.
        assertTrue(startUrl, startUrl.matches("https://app\\.shop\\.example/a/produk/7\\?apk=true&rid=\\w+"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/a/produk/7")));
        // A link to any other host is dropped and homeUrl is loaded instead; the rid is joined
        // with '&', so homeUrl already has a query.
        assertTrue(startUrl, startUrl.startsWith(MainActivity.homeUrl + "&rid="));
    }

    @Test
    public void linksStayOnHomeHostOthersOpenInBrowserRefreshReloadsHome() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load a home-host link itself; true for another host means the app
        // took the URL and started an ACTION_VIEW intent with it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.shop.example/a/keranjang"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/bayar"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://bank.example/bayar", browser.getDataString());
        // "refresh:" is not a web address: the client consumes it and loads homeUrl again with a
        // new rid.
        assertTrue(client.shouldOverrideUrlLoading(webView, "refresh:"));
        assertTrue(lastUrl(), lastUrl().startsWith(MainActivity.homeUrl + "&rid="));
    }

    @Test
    public void offlineNavigationOnlyShowsToast() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String before = lastUrl();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "refresh:"));
        // While offline the refresh is swallowed: the last loaded URL stays the same and only the
        // check_connection toast appears.
        assertEquals(before, lastUrl());
        assertEquals(activity.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageReplacesWelcomeViews() {
        launch();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, startUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.msw_welcome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.msw_loading_progress).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void pageErrorLoadsErrorPageWhoseLinkLeadsHomeFailedImageDoesNot() throws Exception {
        launch();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        String before = lastUrl();
        // A failure of a subresource, with isForMainFrame false, leaves the loaded URL unchanged;
        // only a failure of the page itself shows went_wrong and loads the bundled error page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        assertEquals(before, lastUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);
        assertEquals(activity.getString(R.string.went_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(lastUrl(), lastUrl().startsWith("file:///android_asset/error.html?rid="));
        // The bundled page must link to "refresh:", which the client turns back into a fresh load
        // of homeUrl.
        try (InputStream page = activity.getAssets().open("error.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"refresh:\""));
        }
    }

    /** A request of the page's: the page itself, or one image or script of it. */
    static WebResourceRequest request(boolean mainFrame) {
        // Every field is fixed except isForMainFrame, so the two error calls differ only in
        // whether the page itself failed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.homeUrl); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTheShopsOwnPages() {
        launch();
        List<String> answers = new ArrayList<>();
        // Both origins ask for video capture in this order: the home host is granted and the other
        // is denied, which gives the two answers expected below.
        for (String origin : new String[] {"https://app.shop.example/", "https://elsewhere.example/"}) {
            shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        assertEquals(List.of("grant https://app.shop.example/", "deny https://elsewhere.example/"), answers);
    }

    @Test
    public void backKeyGoesBackOrAsksToExit() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // With history present, back goes back exactly once, the key counts as handled, and no
        // exit dialog is shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).setCanGoBack(false);
        // Without history, back asks exit_app in a dialog: the negative button leaves the activity
        // running and the positive one finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the main-thread work posted by the click before isFinishing is checked.
        idle();
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardShownAndHiddenReachThePage() {
        launch();
        View root = webView.getRootView();
        ReflectionHelpers.setField(webView, "mBottom", 400); // Robolectric's WebView takes no frame from layout
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The keyboard is 250 dp in pixels; at density 1.0 that is 250. Shrinking the display by
        // that amount below the root's height makes the layout look covered by a keyboard.
        int keyboard = (int) (250 * activity.getResources().getDisplayMetrics().density);
        display.setHeight(root.getHeight() - keyboard);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The page receives kbon with the keyboard's height and the WebView's bottom, 400, so at
        // density 1.0 this is kbon(250,400).
        assertEquals("javascript: kbon(" + keyboard + ",400)", lastUrl());
        // Restoring the full height reports the keyboard as gone, which is sent as kboff().
        display.setHeight(root.getHeight());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript: kboff()", lastUrl());
    }

    @Test
    public void keyboardWatcherReattachesOnceAndReleasedTellsNothing() {
        launch();
        List<Boolean> told = new ArrayList<>();
        SoftKeyboardWatcher.KeyboardListener listener = (open, height) -> told.add(open);
        SoftKeyboardWatcher.attach(activity, listener);
        // Attaching the same listener twice leaves one registration, so one layout pass tells it
        // exactly once.
        SoftKeyboardWatcher.attach(activity, listener);
        View root = webView.getRootView();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, told.size());
        // watchers is keyed by listener, so the watcher can be fetched to call it directly after
        // it is released.
        SoftKeyboardWatcher watcher = SoftKeyboardWatcher.watchers.get(listener);
        SoftKeyboardWatcher.detach(listener);
        // Once detached, neither a direct onGlobalLayout nor a dispatched layout reaches the
        // listener, and the count stays at 1.
        watcher.onGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, told.size());
    }

    @Test
    public void resumeSetsTaskDescriptionAndWebViewStateSurvivesRecreation() {
        launch();
        // The description set during resume is read from Activity's private field, since the test
        // has no public getter for it.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals(activity.getString(R.string.app_name), task.getLabel());
        assertEquals(activity.getColor(R.color.colorPrimary), task.getPrimaryColor());
        assertTrue(task.getIcon() != null);

        shadowOf(webView).pushEntryToHistory("https://app.shop.example/a/laporan");
        controller.recreate();
        // recreate replaces the activity, so the WebView is looked up again; the pushed page being
        // current shows the WebView's history was saved and restored.
        webView = controller.get().findViewById(R.id.msw_view);
        assertEquals("https://app.shop.example/a/laporan", webView.copyBackForwardList().getCurrentItem().getUrl());
    }
}
