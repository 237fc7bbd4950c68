/*
 * Drives the three scanners through the page's bridge and checks what each does with a read.
 * Without the camera permission scanner 1 only requests it; an open scanner takes a quarter of the
 * weighted layout and keeps the screen on, and closing undoes both. Reads go straight into each
 * fragment's callback, and the JavaScript the web view then loads shows the escaping, the page
 * function each scanner calls and, for scanners 2 and 3, a window of about two seconds in which
 * further reads are dropped. The last test ties the camera to pause and resume and each scanner to
 * a host implementing its listener.
 */
package com.lannevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.scanner.ScanFragment;
import app.scanner.ThrottledScanFragment;
import app.scanner.ThrottledScanFragmentAlt;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scanners are instrumented, so their clock is Robolectric's. */
@Config(instrumentedPackages = "app.scanner")
public class ScanTest extends AppTest {
    /**
     * Counts one beep per data source given to a media player; JUnit makes a new test instance per
     * test, so it starts at zero each time.
     */
    int beeps;

    @Before
    public void soundPlaysAndClockShowsARealDate() {
        // Puts the wall clock far from zero; the throttle tests then move it forward by set
        // amounts with ShadowSystemClock.advanceBy.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        // Robolectric's MediaPlayer asks this provider about each data source it is given and
        // rejects a source it has no info for, so returning a default MediaInfo lets the sound
        // load and counts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps++;
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    static BarcodeResult read(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null);
    }

    /** Opens scanner 1, 2 or 3 for the field "cari", as the page does, with the camera allowed. */
    Fragment open(int scanner) throws InterruptedException {
        // Launches only on the first call, so one test can open several scanners in turn on the
        // same activity.
        if (activity == null) launch();
        // Granted before the bridge call, because without it the bridge only requests the
        // permission and adds no fragment, as the first test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        onBridgeThread(() -> {
            if (scanner == 1) bridge().scanbarcode1("cari");
            if (scanner == 2) bridge().scanbarcode2("cari");
            if (scanner == 3) bridge().scanbarcode3("cari");
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    float weight(int id) {
        return ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight;
    }

    /**
     * Closed means the web view holds all 4 weight units and the container none; open, the split
     * is 3 to 1, so the scanner gets a quarter of the weighted space.
     */
    void assertClosed() {
        assertEquals(4, weight(R.id.msw_view), 0);
        assertEquals(0, weight(R.id.fragment_container), 0);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void scannersOpenOnlyWithCameraAndDecodeEightLinearFormats() throws InterruptedException {
        launch();
        onBridgeThread(() -> bridge().scanbarcode1("cari"));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        Class<?>[] kinds = {ScanFragment.class, ThrottledScanFragment.class, ThrottledScanFragmentAlt.class};
        for (int scanner = 1; scanner <= 3; scanner++) {
            Fragment fragment = open(scanner);
            assertEquals(kinds[scanner - 1], fragment.getClass());
            assertEquals(3, weight(R.id.msw_view), 0);
            assertEquals(1, weight(R.id.fragment_container), 0);
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            BarcodeView view = ((DecoratedBarcodeView) fragment.getView().findViewById(R.id.barcode_view)).getBarcodeView();
            // Private fields are read by reflection; CONTINUOUS means the view keeps decoding
            // after a read instead of stopping at the first.
            assertEquals("CONTINUOUS", ReflectionHelpers.getField(view, "decodeMode").toString());
            assertEquals(List.of(BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.CODE_93, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODABAR, BarcodeFormat.UPC_A, BarcodeFormat.ITF, BarcodeFormat.EAN_13),
                    ReflectionHelpers.getField(view.getDecoderFactory(), "decodeFormats"));
        }
    }

    @Test
    public void scanner1FillsFieldForEveryReadThenCloses() throws InterruptedException {
        ScanFragment scanner = (ScanFragment) open(1);
        // The text A'1\ reaches JavaScript as 'A\'1\\': each quote and backslash gets a backslash,
        // so the text can't end the string literal early.
        scanner.scanCallback.barcodeResult(read("A'1\\"));
        assertEquals("javascript:(function(){ $('#cari').val('A\\'1\\\\'); $('#cari').keyup(); })()", lastUrl());
        scanner.scanCallback.barcodeResult(read("8991234567890"));
        assertEquals("javascript:(function(){ $('#cari').val('8991234567890'); $('#cari').keyup(); })()", lastUrl());
        assertEquals(2, beeps);
        idle();
        assertClosed();
    }

    @Test
    public void scanners2And3DropReadsWithinTwoSecondsAndStayOpen() throws InterruptedException {
        BarcodeCallback cart = ((ThrottledScanFragment) open(2)).scanCallback;
        cart.barcodeResult(read("A'1"));
        assertEquals("javascript:(function(){$('#cari').val('A\\'1'); barcodecart('A\\'1');})()", lastUrl());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        cart.barcodeResult(read("222"));
        assertTrue(lastUrl().contains("'A\\'1'"));
        // At 1500 ms the read 222 was dropped; at 2100 ms, only 600 ms after that dropped read,
        // 333 is accepted, so the window counts from the last accepted read, not from the last
        // read seen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        cart.barcodeResult(read("333"));
        assertTrue(lastUrl().contains("barcodecart('333')"));
        assertEquals(2, beeps);

        BarcodeCallback serial = ((ThrottledScanFragmentAlt) open(3)).scanCallback;
        // The page's produkseri gets the field's current value, a comma and the new text, and what
        // it returns becomes the field's value.
        serial.barcodeResult(read("SN-A'1"));
        assertEquals("javascript:(function(){$('#cari').val(produkseri($('#cari').val()+','+'SN-A\\'1'));"
                + "$('#cari').keyup();})()", lastUrl());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
        serial.barcodeResult(read("444"));
        assertTrue(lastUrl().contains("'SN-A\\'1'"));
        // Unlike scanner 1, scanner 3 is still attached once idle() has run.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ThrottledScanFragmentAlt);
    }

    @Test
    public void bridgeAndCloseButtonCloseTheScanner() throws InterruptedException {
        open(2);
        onBridgeThread(() -> bridge().closebarcode());
        assertClosed();
        Fragment scanner = open(3);
        // The close button is found as the root view's second child, so reordering the fragment's
        // layout breaks this lookup.
        Button close = (Button) ((ViewGroup) scanner.getView()).getChildAt(1);
        close.performClick();
        idle();
        assertClosed();
    }

    @Test
    public void cameraFollowsFragmentLifeAndHostMustListen() throws InterruptedException {
        ScanFragment scanner = (ScanFragment) open(1);
        // the camera that resuming opened is found missing, and the view pauses itself
        assertTrue(waitUntil(() -> scanner.barcodeView.getBarcodeView().getCameraInstance() == null));
        List<String> states = new ArrayList<>();
        scanner.barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            public void previewSized() {}
            public void previewStarted() {}
            public void previewStopped() { states.add("stopped"); }
            public void cameraError(Exception error) { states.add("opened, no camera"); }
            public void cameraClosed() {}
        });
        controller.pause();
        assertEquals(List.of("stopped"), states);
        // Resuming opens the camera again and this time the view reports a camera error; the check
        // polls because that report arrives later.
        controller.resume();
        assertTrue(waitUntil(() -> states.contains("opened, no camera")));

        for (Fragment fragment : new Fragment[] {new ScanFragment(), new ThrottledScanFragment(), new ThrottledScanFragmentAlt()}) {
            FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
            RuntimeException failure = assertThrows(RuntimeException.class,
                    () -> host.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow());
            assertTrue(failure.getMessage().endsWith("must implement fragmentlistener"));
        }
    }
}
