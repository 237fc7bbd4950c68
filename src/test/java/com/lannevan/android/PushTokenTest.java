/*
 * After launch, checks that the token in activity.fcmToken is set as the FCM_TOKEN cookie for the
 * home URL and returned by the bridge, and that the bridge reports manufacturer with model, and
 * version 105.
 */
package com.lannevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;
import android.webkit.CookieManager;

import org.junit.Test;

public class PushTokenTest extends AppTest {
    @Test
    public void tokenArrivesAtStartAsCookieAndOnRequest() throws InterruptedException {
        launch();
        assertNotNull(activity.fcmToken);
        assertEquals("FCM_TOKEN=" + activity.fcmToken, CookieManager.getInstance().getCookie(MainActivity.homeUrl));
        // A one-element array carries the lambda's result out, since a captured local can't be
        // assigned.
        String[] answer = new String[1];
        onBridgeThread(() -> answer[0] = bridge().gettokenfcm());
        assertEquals(activity.fcmToken, answer[0]);
    }

    @Test
    public void bridgeTellsDeviceModelAndVersion() {
        launch();
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, bridge().devicemodel());
        assertEquals("105", bridge().version());
    }
}
