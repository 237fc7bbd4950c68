/*
 * Launches the app and checks the first load: the home URL plus &rid= and characters 0-9 or a-v, a
 * bridge named Android, JavaScript, DOM storage, form data and file access enabled, and a
 * permission request with code 112.
 */
package com.lannevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launchLoadsHomePageWithBridge() {
        launch();
        // \Q and \E make the home URL's own characters match literally; the message shows the URL
        // actually loaded.
        assertTrue(startUrl, startUrl.matches("\\Q" + MainActivity.homeUrl + "\\E&rid=[0-9a-v]+"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getSaveFormData());
        assertTrue(settings.getAllowFileAccess());
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
