/*
 * Tests of the app's file handling. Each test launches MainActivity through AppTest and drives the
 * WebView's callbacks as the page would: the file chooser behind the camera permission, saving
 * downloaded data URLs into MediaStore images, handing other downloads to DownloadManager, and
 * sharing an image through the JavaScript bridge. Results are read back from Robolectric shadows:
 * requested permissions, started activities, content-resolver inserts, download requests and the
 * latest toast.
 */
package com.lannevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FilesTest extends AppTest {
    /** A 1x1 PNG, as the page hands it over. */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC";

    @Test
    public void fileChooserNeedsCameraThenDeliversPicks() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Before CAMERA is granted, the chooser is refused with false and the app asks for that
        // one permission instead of starting a picker.
        assertFalse(chrome.onShowFileChooser(webView, got::add, null));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Clearing the queue means the next started activity read below is the chooser from these
        // granted calls and not anything started at launch.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(chrome.onShowFileChooser(webView, got::add, null));
        assertTrue(chrome.onShowFileChooser(webView, got::add, null));
        // After the two granted calls, got holds exactly one null: a callback that was still
        // waiting is answered with null once a newer chooser takes its place.
        assertArrayEquals(new Uri[][] {null}, got.toArray(new Uri[0][]));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the code the result must come back with; receiveResult below answers
        // this same intent, so it reaches the chooser's handler.
        assertEquals(1, chooser.requestCode);
        assertEquals(activity.getString(R.string.fl_chooser), chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", content.getType());
        assertArrayEquals(new String[] {"image/*", "text/comma-separated-values"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");
        // A single pick arrives as the result's data URI and is delivered as a one-element array,
        // {one}.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        // Each result is answered to the callback that is pending, so a fresh chooser call is made
        // before each further result.
        chrome.onShowFileChooser(webView, got::add, null);
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri(null, one));
        several.getClipData().addItem(new ClipData.Item(two));
        // Several picks arrive as ClipData items and are delivered in item order, {one, two}, even
        // though getData is unset.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, several);
        chrome.onShowFileChooser(webView, got::add, null);
        // A cancelled result with no intent is delivered as null rather than an empty array, which
        // gives the last entry of the expected list.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[][] {null, {one}, {one, two}, null}, got.toArray(new Uri[0][]));
    }

    @Test
    public void dataUrlDownloadIsSavedToGallery() {
        launch();
        ShadowContentResolver resolver = shadowOf(activity.getApplicationContext().getContentResolver());
        // The fragment after '#' names the file: the test expects the display name struk-12.png,
        // with the MIME type stored as image/png.
        shadowOf(webView).getDownloadListener().onDownloadStart(PNG + "#struk-12", "Agent", null, "image/png", 0);
        assertEquals("Download file ke galeri", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("struk-12.png", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // From here on, MediaStore inserts go to FullMediaStore, which returns null, so the second
        // save cannot create a record.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(webView).getDownloadListener().onDownloadStart(PNG + "#struk-13", "Agent", null, "image/png", 0);

        // A failed insert shows error_downloading in place of the success toast, and the download
        // does not simply stop without a message.
        assertEquals(activity.getString(R.string.error_downloading), ShadowToast.getTextOfLatestToast());
    }

    /** A MediaStore with no room left: it creates no record. */
    public static class FullMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * The test depends on this null from insert; the other overrides only fill in
         * ContentProvider's abstract methods.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void otherDownloadGoesToDownloadManager() {
        launch();
        // The URL's last path segment, penjualan.pdf, is what the request's title and destination
        // are expected to use.
        String url = "https://app.shop.example/a/laporan/penjualan.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Agent", null, "application/pdf", 100);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("penjualan.pdf", request.getTitle());
        assertEquals(activity.getString(R.string.dl_downloading), request.getDescription());
        assertTrue(request.getDestination().toString().endsWith("/Download/penjualan.pdf"));
        // At index 0 only the header's name is checked; at index 1 the user agent given to
        // onDownloadStart comes back unchanged.
        assertEquals("cookie", request.getRequestHeaders().get(0).first);
        assertEquals(Pair.create("User-Agent", "Agent"), request.getRequestHeaders().get(1));
        assertEquals(activity.getString(R.string.dl_downloading2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesImageAndOffersSendChooser() throws InterruptedException {
        launch();
        // The bridge runs on its own looper thread, as the WebView's JavaBridge thread does, and
        // whatever it posts to the main thread has run before the chooser is read.
        onBridgeThread(() -> bridge().androidshare(PNG + "#nota", "Terima kasih"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.send_to), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Terima kasih", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removing a trailing numeric id from the stream URI must leave the images collection URI,
        // so the image is first saved to MediaStore and the share carries that record's URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), saved.toString().replaceAll("/\\d+$", ""));
    }
}
