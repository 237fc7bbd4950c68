/*
 * Hosts one WebView that shows the configured site and links it to native features: Bluetooth and
 * USB receipt printers, camera barcode scanning, saving and sharing images, file uploads,
 * downloads and a Firebase messaging token. The page calls the JsBridge object, registered under
 * the name "Android". Bridge methods run off the UI thread, so printing and other view work is
 * posted back with runOnUiThread. Results reach the page as loaded javascript: URLs, as in the
 * scan listeners and the soft-keyboard watcher. Activity fields carry state between calls: chosen
 * printers and their indexes, pending file-chooser callbacks with the camera Uri, and print data
 * waiting for a USB permission answer.
 */
package com.lannevan.android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.scanner.AppConfig;
import app.scanner.NetworkChecker;
import app.scanner.ScanFragment;
import app.scanner.SoftKeyboardWatcher;
import app.scanner.ThrottledScanFragment;
import app.scanner.ThrottledScanFragmentAlt;
import app.scanner.printer.PrintJob;
import app.scanner.printer.PrinterConnectTask;
import app.scanner.printer.SimplePrintTask;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.squareup.picasso.Picasso;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Implements the three scanner listener interfaces so that each scanner fragment shown in
 * fragment_container can hand its decoded text back to this activity, which writes it into the
 * page.
 */
public class MainActivity extends AppCompatActivity implements ScanFragment.ScanResultListener, ThrottledScanFragment.ScanResultListener, ThrottledScanFragmentAlt.ScanResultListener  {

    // A.ENABLE JAVASCRIPT
    public static boolean enableJavascript = AppConfig.enableJavascript;

    // B.ENABLE FILE ACCESS
    public static boolean allowFileAccess = AppConfig.allowFileAccess;

    // C.ENABLE CAMERA
    public static boolean allowCamera = AppConfig.allowCamera;

    // D.ENABLE OPEN ANY FILE TYPES ["*.*"]
    public static boolean useGetContent = AppConfig.useGetContent;

    // E.ENABLE MULTIPLE FILE UPLOAD
    public static boolean allowMultiple = AppConfig.allowMultiple;

    // F.ENABLE WEBSITE FORM STORAGE
    public static boolean saveFormData = AppConfig.saveFormData;

    // G.DEBUG MODE
    public static boolean isDebug = AppConfig.isDebug;

    // H.ENABLE HOSTS RESTRICTION
    public static boolean enableHostCheck = AppConfig.enableHostCheck;

    // WEBSITE URL TO BE LOADED
    public static final String homeUrl = AppConfig.appUrl;

    // FILE TYPES FOR FILE UPLOAD
    public static final String mimeTypes = AppConfig.mimeTypeAll;

    // WEBSITE URL HOST
    public static String homeHost = getHost(homeUrl);

    // VERSION CODE
    public static int versionCode = getVersionCode();

    public static String DefaultFlag = "1";

    /**
     * Static, so every instance shares it; it holds the raw text of the latest scan from any of
     * the three onTextResult methods, before the quote escaping applied for the page.
     */
    public static String lastScannedValue = null;
    /**
     * File Uri prepared by onShowFileChooser for a camera photo; the result handlers fall back to
     * it when the chooser returns no result intent.
     */
    public Uri cameraImageUri = null;
    /**
     * Fetched again from BluetoothAdapter.getDefaultAdapter before each use in the pick and print
     * methods, so it holds whatever adapter the last of those calls saw.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by the list dialog in pickBluetoothPrinter and read back by JsBridge.namaprinter;
     * resetprinter sets it back to null.
     */
    public String printerName;
    public String printerName2;
    /**
     * Position of the first printer in the paired-printer list. The dialog and printReceipt or
     * printBarcode set it, idprinter reports it, and printstruk2 compares against it to choose the
     * first or second printer slot.
     */
    public int printerIndex = 0;
    /**
     * Position chosen in the second printer's dialog, reported to the page by idprinter2 and set
     * back to 0 by resetprinter.
     */
    public int printerIndex2 = 0;

    /**
     * Found in onCreate via the layout; every method that loads a URL or a javascript: string
     * assumes onCreate has already run.
     */
    public WebView webView;
    /**
     * One generator for the whole activity, used by generateRandomId for rid query values and for
     * fallback image file names.
     */
    public final SecureRandom secureRandom = new SecureRandom();

    public static String getMimeTypes() { return mimeTypes; }

    /**
     * Static accessors used by the WebChromeClient in onCreate to read and replace the pending
     * multi-file callback; each setter stores its argument on the given activity and returns it.
     */
    public static ValueCallback<Uri[]> getFilePathCallbacks(MainActivity activity) {
        return activity.filePathCallbacks;
    }

    public static ValueCallback<Uri[]> setFilePathCallback(MainActivity activity, ValueCallback<Uri[]> callback) {
        activity.filePathCallbacks = callback;
        return callback;
    }

    /**
     * Stores the camera photo Uri for the next chooser result and returns the same Uri.
     */
    public static Uri setCameraImageUri(MainActivity activity, Uri uri) {
        activity.cameraImageUri = uri;
        return uri;
    }

    /**
     * Single-Uri upload callback. handleLegacyFileResult and the pre-Lollipop branch of
     * onActivityResult answer it and then set it to null, so a given callback is answered once per
     * path.
     */
    public ValueCallback<Uri> filePathCallback;
    /**
     * Multi-Uri upload callback set by onShowFileChooser; onActivityResult or
     * handleMultiFileResult passes it the picked Uris and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Filled asynchronously by handleFcmToken or storeFcmToken once Firebase returns a token; it
     * stays null until the first token arrives.
     */
    public String fcmToken;
    /**
     * Read by onActivityResult as a single-Uri answer when the result intent has no data.
     */
    public String pendingDataUri;

    /**
     * Cached Bluetooth connection for the first printer. Once set, printReceipt and printBarcode
     * reuse it and ignore the index argument until resetprinter clears it.
     */
    public BluetoothConnection selectedPrinter = null;
    /**
     * Cached connection for the second printer, used the same way by printReceiptSecond.
     */
    public BluetoothConnection selectedPrinter2 = null;

    /**
     * The three scanner fragments are created once with the activity and reused; the show methods
     * swap one of them into fragment_container, and the close methods remove all three.
     */
    public ScanFragment firstFragment = new ScanFragment();
    public ThrottledScanFragment secondFragment = new ThrottledScanFragment();
    public ThrottledScanFragmentAlt thirdFragment = new ThrottledScanFragmentAlt();
    /**
     * Id of the page input that receives scan results, used as the jQuery selector "#" + id in the
     * onTextResult scripts; the scanbarcode bridge methods replace the default before opening a
     * scanner.
     */
    public String searchFieldId = "searchproduct";
    /**
     * Baseline keyboard height recorded while the WebView still has zero height; later keyboard
     * reports are sent to the page with this baseline subtracted.
     */
    public int keyboardHeight = 0;

    /**
     * Registers the scan contract in the constructor; activity-result registrations have to be
     * made before the activity is STARTED, and construction is early enough.
     */
    public MainActivity() {
        registerForActivityResult(new ScanContract(), result -> onScanResult(result));
    }

    /**
     * Picks a toast from the scan result: scanned text is shown, a null original intent counts as
     * a plain cancel, and a MISSING_CAMERA_PERMISSION extra gets its own message. Any other cancel
     * returns without a toast, which is why the toast is shown only after all branches.
     */
    private void onScanResult(ScanIntentResult result) {
        Toast toast;
        if (result.getContents() != null) {
            Log.d("MainActivity", "Scanned");
            toast = Toast.makeText(getApplicationContext(), "Scanned: " + result.getContents(), Toast.LENGTH_LONG);
        } else {
            Intent originalIntent = result.getOriginalIntent();
            if (originalIntent == null) {
                Log.d("MainActivity", "Cancelled scan");
                toast = Toast.makeText(getApplicationContext(), "Cancelled 2", Toast.LENGTH_LONG);
            } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                Log.d("MainActivity", "Cancelled scan due to missing camera permission");
                toast = Toast.makeText(getApplicationContext(), "Cancelled due to missing camera permission", Toast.LENGTH_LONG);
            } else {
                return;
            }
        }
        toast.show();
    }


    public static int getVersionCode() {
        return 1;
    }


    public static String getHost(String url) {

        if (url == null || url.length() == 0) {
            return "";
        }

        int dslash = url.indexOf("//");

        // Without "//" the whole string is treated as starting with the host.
        if (dslash == -1) {
            dslash = 0;
        } else {
            dslash += 2;
        }

        int end = url.indexOf('/', dslash);

        // With no '/' after the host, the host runs to the end of the string.
        end = end >= 0 ? end : url.length();

        int port = url.indexOf(':', dslash);

        // A colon only ends the host when it comes before the first '/', so "h/a:b" still gives
        // "h".
        end = (port > 0 && port < end) ? port : end;
        Log.w("URL Host: ", url.substring(dslash, end));

        return url.substring(dslash, end);
    }

    /**
     * Keeps the token and, when cookies are enabled, writes it to the site as cookie
     * FCM_TOKEN=<token> on homeUrl, so the site receives it with its next requests.
     */
    private void handleFcmToken(String token) {
        fcmToken = token;
        if (cookieEnabled) {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setCookie(homeUrl, "FCM_TOKEN" + "=" + fcmToken);
            Log.d("FCM_BAKED", "YES");
        }
        Log.d("REQ_FCM_TOKEN", "received");
    }


    public Boolean cookieEnabled = !isDebug && !homeUrl.startsWith("file:///");
    /**
     * Passed to loadOrOpenUrl, which sends the user to the home screen when the value is above 2
     * and then sets it back to 0.
     */
    public int redirectCount = 0;

    /**
     * setSplitLayout runs first so the container has room before the scanner fragment is swapped
     * in; replace leaves only one scanner in the container.
     */
    public void showFirstFragment() {
        setSplitLayout();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, firstFragment);
        fragmentTransaction.commit();
    }

    public void showSecondFragment() {
        setSplitLayout();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, secondFragment);
        fragmentTransaction.commit();
    }

    public void showThirdFragment() {
        setSplitLayout();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, thirdFragment);
        fragmentTransaction.commit();
    }

    /**
     * Shared by both shouldOverrideUrlLoading overloads. In debug mode or online: a "refresh:" URL
     * reloads homeUrl, and with host checking on a URL whose host differs from homeHost opens in
     * the external browser; true keeps the WebView from loading it. Same-host URLs return false,
     * so the WebView loads them itself. When offline it only shows a toast and returns true, which
     * blocks the navigation.
     */
    public boolean shouldOverrideLoad(WebView view, String url) {
        if (isDebug || NetworkChecker.isOnline(this)) {
            if (url.startsWith("refresh:")) {
                loadOrOpenUrl(homeUrl, false, redirectCount);
            } else if (enableHostCheck && !getHost(url).equals(homeHost)) {
                loadOrOpenUrl(url, true, redirectCount);
            } else {
                return false;
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Starts the launcher's home screen in a new task; the activity is left in the background, not
     * finished.
     */
    public void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Either opens url in another app through ACTION_VIEW or loads it in the WebView with a random
     * rid parameter added. When the passed redirectCount is above 2, the field is set back to 0
     * and goHome runs, and nothing is loaded.
     */
    public void loadOrOpenUrl (String url, Boolean useBrowser, int redirectCount) {
        if (redirectCount > 2) {
            this.redirectCount = 0;
            goHome();
        } else if (useBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            String loadUrl;
            // Adds rid with "&" when a query exists and with "?" otherwise: "p?a=1" becomes
            // "p?a=1&rid=<id>", and "p" becomes "p?rid=<id>". The changing value makes each load a
            // new URL.
            if (url.contains("?")) {
                loadUrl = url + "&" + "rid=" + generateRandomId();
            } else {
                loadUrl = url + "?rid=" + generateRandomId() ;
            }
            webView.loadUrl(loadUrl);
        }
    }


    /**
     * Requests at most one missing Bluetooth permission per call (BLUETOOTH, then
     * BLUETOOTH_CONNECT, then BLUETOOTH_SCAN on Android 12 and later), then continues to the
     * adapter check and the list of paired printers.
     */
    public String pickBluetoothPrinter(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
            }
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()){
            // The second setPositiveButton replaces the first, so the alert shows a single white
            // OK button that just closes it.
            new AlertDialog.Builder(this)
                    .setMessage("Bluetooth tidak aktif\nSilahkan aktifkan bluetooth")
                    .setPositiveButton("Ok", null)
                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null)
                    .show();
        }
        // Each entry in the list of paired printers; the dialog names are built in the same order,
        // so the clicked position indexes both arrays.
        final BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
        if (printers != null) {
            int y = 0;
            final String[] names = new String[printers.length];
            for (BluetoothConnection printer : printers) {
                names[y++] = printer.getDevice().getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih printer bluetooth");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs later, when the user taps a name: it caches the connection, the name
                    // and the position used by the print methods and the bridge getters.
                    setSelectedPrinter(MainActivity.this, printers[which]);
                    printerName = names[which];
                    printerIndex = which;
                }
            });
            AlertDialog dialog = builder.create();
            // Tapping outside does not close the list; only choosing a printer or the back key
            // does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        // The dialog is asynchronous, so this returns the name chosen before this call (null the
        // first time), not the one about to be picked.
        return this.printerName;
    }

    /**
     * Same flow as pickBluetoothPrinter but fills the second printer slot through
     * setSelectedPrinter2, printerName2 and printerIndex2.
     */
    public String pickBluetoothPrinter2(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
            }
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()){
            new AlertDialog.Builder(this)
                    .setMessage("Bluetooth tidak aktif\nSilahkan aktifkan bluetooth")
                    .setPositiveButton("Ok", null)
                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null)
                    .show();
        }
        final BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
        if (printers != null) {
            int y = 0;
            final String[] names = new String[printers.length];
            for (BluetoothConnection printer : printers) {
                names[y++] = printer.getDevice().getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pilih printer bluetooth");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSelectedPrinter2(MainActivity.this, printers[which]);
                    printerName2 = names[which];
                    printerIndex2 = which;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return this.printerName2;
    }

    /*
        Function to check permission
     */
    public boolean hasPermission(int permissionCode, Context context) {
        // Code 2 checks storage and code 3 checks the camera; any other code returns false. On
        // Android 11 (R) and later, code 2 is always true without checking WRITE_EXTERNAL_STORAGE.
        boolean permit = false;
        switch (permissionCode) {
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permit = true;
                } else {
                    if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        permit = true;
                    } else {
                        permit = false;
                    }
                }
                break;
            case 3:
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    permit = false;
                } else {
                    permit =  true;
                }
                break;
        }
        return permit;
    }

    /**
     * Returns the layout to WebView-only (weights 4 and 0), drops keep-screen-on, and removes all
     * three scanner fragments, because it does not track which one is showing.
     */
    public void closeframe(View view) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout.LayoutParams webViewLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.msw_view).getLayoutParams();
        webViewLayoutParams.weight = 4;

        LinearLayout.LayoutParams fragmentContainerLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams();
        fragmentContainerLayoutParams.weight = 0;

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(firstFragment);
        // commitAllowingStateLoss lets the removal go through even after the activity state has
        // been saved, where commit would throw.
        fragmentTransaction.commitAllowingStateLoss();

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction2.remove(secondFragment);
        fragmentTransaction2.commitAllowingStateLoss();

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction3 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction3.remove(thirdFragment);
        fragmentTransaction3.commitAllowingStateLoss();

    }

    /**
     * Same teardown as closeframe, for callers with no View: the JsBridge closebarcode method and
     * onTextResult3.
     */
    public void closeBarcodeFrame() {
        // Window flags are changed on the UI thread, since the JavaScript bridge calls this method
        // from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        LinearLayout.LayoutParams webViewLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.msw_view).getLayoutParams();
        webViewLayoutParams.weight = 4;

        LinearLayout.LayoutParams fragmentContainerLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams();
        fragmentContainerLayoutParams.weight = 0;

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(firstFragment);
        fragmentTransaction.commitAllowingStateLoss();

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction2.remove(secondFragment);
        fragmentTransaction2.commitAllowingStateLoss();

        // Remove the Fragment from the layout
        FragmentTransaction fragmentTransaction3 = getSupportFragmentManager().beginTransaction();
        fragmentTransaction3.remove(thirdFragment);
        fragmentTransaction3.commitAllowingStateLoss();

    }

    // Save Base64 image content to the gallery
    public Uri saveBase64Image(String base64Url) {
        // Expects a data URL with an optional "#name" suffix. Example
        // "data:image/png;base64,AAAA#photo": the part before '#' is the content, "photo" the
        // name. Without a suffix a random id is used.
        String[] parts = base64Url.split("#");
        String base64Content = parts[0]; // The Base64 image content
        String originalFilename = parts.length > 1 ? parts[1] : generateRandomId(); // The original filename before Base64 conversion

        // The text between the first '/' and the first ';' is taken as the image subtype, "png" in
        // the example, and used for both the file extension and "image/png".
        String mimeType = base64Content.substring(base64Content.indexOf("/") + 1, base64Content.indexOf(";"));
        String fileName = originalFilename + "." + mimeType; // Use the original filename
        Uri imageUri = null;

        try {
            // Only the text after the first comma is Base64-decoded, skipping the
            // "data:...;base64," header.
            byte[] imageBytes = Base64.decode(base64Content.substring(base64Content.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageUri = saveBitmapToGallery(getApplicationContext(), bitmap, "image/" + mimeType, fileName);
            Toast.makeText(getApplicationContext(), "Download file ke galeri", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + imageUri, e);
            Toast.makeText(getApplicationContext(), R.string.error_downloading, Toast.LENGTH_LONG).show();
        }
        // Null when saving threw an IOException; otherwise the MediaStore Uri on Android 10 and
        // later, or a file Uri on earlier versions.
        return imageUri;
    }

    /**
     * Saves the data-URL image to the gallery like saveBase64Image, then opens the system share
     * sheet with the saved image and shareText.
     */
    public String shareImage(String base64Url, String shareText) {
        String[] parts = base64Url.split("#");
        String base64Content = parts[0]; // The Base64 image content
        String originalFilename = parts.length > 1 ? parts[1] : generateRandomId(); // The original filename before Base64 conversion

        File savedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String mimeType = base64Content.substring(base64Content.indexOf("/") + 1, base64Content.indexOf(";"));
        String fileName = originalFilename + "." + mimeType; // Use the original filename
        File saveFile = new File(savedPath, fileName);
        Uri imageUri = null;

        try {
            byte[] imageBytes = Base64.decode(base64Content.substring(base64Content.indexOf(",") + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // Gallery saving is shared with saveBase64Image; the returned Uri is what the share
            // intent attaches.
            imageUri = saveBitmapToGallery(getApplicationContext(), bitmap, "image/" + mimeType, fileName);
            Toast.makeText(getApplicationContext(), "Memproses gambar", Toast.LENGTH_LONG).show();

            // share
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // EXTRA_STREAM carries the image Uri and EXTRA_TEXT the message; the receiving app
            // decides which of the two it uses.
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + saveFile, e);
            Toast.makeText(getApplicationContext(), "Gagal memproses gambar", Toast.LENGTH_LONG).show();
        }
        // The page gets the saved Uri as a string, or null when saving failed.
        return imageUri == null ? null : imageUri.toString();
    }

    // Function to initiate FCM Token request
    public String requestFcmToken() {
        // Starts an asynchronous token request and returns right away, so the value returned is
        // the token from an earlier request, or null.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::handleFcmToken).addOnFailureListener(e -> Log.d("REQ_FCM_TOKEN","FAILED"));
        return fcmToken;
    }

    /**
     * Static setter used by the dialog listener and resetprinter; it stores the connection on the
     * given activity and returns it.
     */
    public static BluetoothConnection setSelectedPrinter(MainActivity activity, BluetoothConnection selectedPrinter) {
        activity.selectedPrinter = selectedPrinter;
        return selectedPrinter;
    }

    public static BluetoothConnection setSelectedPrinter2(MainActivity activity, BluetoothConnection selectedPrinter2) {
        activity.selectedPrinter2 = selectedPrinter2;
        return selectedPrinter2;
    }

    /**
     * Splits the vertical space 3:1 between WebView and scanner container (a total weight of 4),
     * the counterpart of the 4:0 set by the close methods.
     */
    public void setSplitLayout (){
        LinearLayout.LayoutParams webViewLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.msw_view).getLayoutParams();
        webViewLayoutParams.weight = 3;

        LinearLayout.LayoutParams fragmentContainerLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams();
        fragmentContainerLayoutParams.weight = 1;
    }

    // JavaScript bridge exposed to the page as "Android"
    public final class JsBridge {

        /**
         * Holds the activity weakly and uses it only to post printing onto the UI thread; the
         * other methods reach the outer activity directly.
         */
        public final WeakReference<Activity> activityRef;

        public JsBridge(Activity activity) { activityRef = new WeakReference<>(activity); }

        /**
         * Returns manufacturer and model joined by a space.
         */
        @JavascriptInterface
        public String devicemodel() { return Build.MANUFACTURER + " " + Build.MODEL; }

        /**
         * Opens the printer list for the first slot and returns the previously chosen name,
         * because the choice arrives later through the dialog.
         */
        @JavascriptInterface
        public String pilihprinter() {
            return pickBluetoothPrinter();
        }

        @JavascriptInterface
        public String pilihprinter2() {
            return pickBluetoothPrinter2();
        }

        /**
         * Getters that report the printer names and list positions stored by the dialogs and the
         * print methods; idprinter and idprinter2 return the index as text.
         */
        @JavascriptInterface
        public String namaprinter() {
            return printerName;
        }

        @JavascriptInterface
        public String namaprinter2() {
            return printerName2;
        }

        @JavascriptInterface
        public String idprinter() {
            return String.valueOf(printerIndex);
        }

        @JavascriptInterface
        public String idprinter2() {
            return String.valueOf(printerIndex2);
        }

        /**
         * Clears both printer slots so the next print looks up its printer again by index, and
         * returns the fixed text "resetprinter" for the page to confirm.
         */
        @JavascriptInterface
        public String resetprinter() {
            setSelectedPrinter(MainActivity.this, null);
            printerName = null;
            printerIndex = 0;
            setSelectedPrinter2(MainActivity.this, null);
            printerName2 = null;
            printerIndex2 = 0;
            return "resetprinter";
        }

        /**
         * Lets the page close the scanner panel after it has used a scan.
         */
        @JavascriptInterface
        public void closebarcode() {
            closeBarcodeFrame();
        }

        /**
         * Type "1" means print with a logo. The logo URL is probed first with a 1-second connect
         * timeout, and only an HTTP 200 leads to a download, so a missing logo prints the receipt
         * without it.
         */
        @JavascriptInterface
        public void printusb(final String message, final String type,final String logo, final int size) throws IOException {
            Bitmap logoBitmap = null;
            if (type.equals("1")) {
                URL url = new URL(logo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(1000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Picasso's get() blocks until the image is loaded and is only allowed off the
                    // main thread, which holds here because bridge calls run on the WebView's own
                    // thread.
                    logoBitmap = Picasso.get().load(logo).get();
                }
            }

            // The logo is copied into a final variable so the Runnable can capture it; the actual
            // printing runs on the UI thread.
            final Bitmap finalLogoBitmap = logoBitmap;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printReceiptUsb(message,type,finalLogoBitmap, size);
                }
            });

        }

        /**
         * Same logo handling as printusb, then prints through the first Bluetooth slot; index
         * picks a paired printer when no printer is cached.
         */
        @JavascriptInterface
        public void printstruk(final String message, final String type,final String logo, final int size, final int index) throws IOException {
            Bitmap logoBitmap = null;
            if (type.equals("1")) {
                URL url = new URL(logo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(1000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    logoBitmap = Picasso.get().load(logo).get();
                }
            }

            final Bitmap finalLogoBitmap = logoBitmap;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printReceipt(message,type,finalLogoBitmap, size, index);
                }
            });

        }

        /**
         * Sends the job to the first slot when index equals printerIndex and to the second slot
         * otherwise. With printerIndex 1, index 1 prints on the first printer and index 2 on the
         * second.
         */
        @JavascriptInterface
        public void printstruk2(final String message, final String type,final String logo, final int size, final int index) throws IOException {
            Bitmap logoBitmap = null;
            if (type.equals("1")) {
                URL url = new URL(logo);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(1000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    logoBitmap = Picasso.get().load(logo).get();
                }
            }

            final Bitmap finalLogoBitmap = logoBitmap;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (index == printerIndex) {
                        printReceipt(message,type,finalLogoBitmap, size, index);
                    } else {
                        printReceiptSecond(message,type,finalLogoBitmap, size, index);
                    }
                }
            });

        }

        /**
         * Decodes a "data:...;base64,....#name" barcode image, ignoring the '#' suffix and the
         * header before the first comma, then prints it on the first Bluetooth slot at the given
         * width.
         */
        @JavascriptInterface
        public void printbarcode(String barcodeUrl, int width, int index) {
            String[] parts = barcodeUrl.split("#");
            String base64Content = parts[0];
            byte[] imageBytes = Base64.decode(base64Content.substring(base64Content.indexOf(",") + 1), Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printBarcode(bitmap, width, index);
                }
            });
        }

        /**
         * Same decoding as printbarcode, but prints on the first connected USB printer after USB
         * permission is granted.
         */
        @JavascriptInterface
        public void printbarcodeusb(String barcodeUrl, int width, int index) {
            String[] parts = barcodeUrl.split("#");
            String base64Content = parts[0];
            byte[] imageBytes = Base64.decode(base64Content.substring(base64Content.indexOf(",") + 1), Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    printBarcodeUsb(bitmap, width);
                }
            });
        }

        /**
         * Asks Firebase for a token and returns the stored one at once; the new token only lands
         * in fcmToken later, so the page receives it on a following call.
         */
        @JavascriptInterface
        public String gettokenfcm() {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::storeFcmToken).addOnFailureListener(e -> Log.d("REQ_FCM_TOKEN","FAILED"));
            return fcmToken;
        }

        /**
         * Shares only when storage permission holds; otherwise it asks for permission, and the
         * page has to call again after the user allows it.
         */
        @JavascriptInterface
        public void androidshare(String fileName, String messages) {
            // check permission
            if (!hasPermission(2, getApplicationContext())) {
                // request deny
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 2);
            } else {
                // start sharing
                shareImage(fileName, messages);
            }
        }

        /**
         * Unlike handleFcmToken, this only stores the token and sets no cookie.
         */
        private void storeFcmToken(String token) {
            fcmToken = token;
        }
        @JavascriptInterface
        public String version() {
            return "105";
        }

        /**
         * Records which input receives scans and opens the first scanner fragment. Without the
         * camera permission it only asks for it, and the page has to call again.
         */
        @JavascriptInterface
        public void scanbarcode1(String fieldId) {
            if (hasPermission(3, getApplicationContext())) {
                searchFieldId = fieldId;
                showFirstFragment();
            } else {
                // request deny
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.CAMERA
                }, 2);
            }
        }

        /**
         * As scanbarcode1, but opens the second scanner fragment.
         */
        @JavascriptInterface
        public void scanbarcode2(String fieldId) {
            if (hasPermission(3, getApplicationContext())) {
                searchFieldId = fieldId;
                showSecondFragment();
            } else {
                // request deny
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.CAMERA
                }, 2);
            }
        }

        /**
         * As scanbarcode1, but opens the third scanner fragment.
         */
        @JavascriptInterface
        public void scanbarcode3(String fieldId) {
            if (hasPermission(3, getApplicationContext())) {
                searchFieldId = fieldId;
                showThirdFragment();
            } else {
                // request deny
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.CAMERA
                }, 2);
            }
        }

    }

    /**
     * Appends the scanned value to the target input as ",value", passes the result through the
     * page function produkseri and fires keyup so the page reacts. The page has to define
     * produkseri and load jQuery as $.
     */
    @Override
    public void onTextResult(CharSequence res) {
        lastScannedValue = (String) res;
        // escape the scanned value so it stays inside the JavaScript string literal
        String safeValue = lastScannedValue == null ? null : lastScannedValue.replace("\\", "\\\\").replace("'", "\\'");
        // The value is escaped with backslashes first and quotes second; the other order would
        // double the backslash added before a quote. Example: a'b becomes a\'b, and a\ becomes
        // a\\, inside the '...' literal.
        final String Javascript = "javascript:(function(){" +
                "$('#" + searchFieldId + "').val(produkseri($('#" + searchFieldId + "').val()+','+'" + safeValue + "'));" +
                "$('#" + searchFieldId + "').keyup();" +
                "})()";
        webView.loadUrl(Javascript);
    }

    /**
     * Replaces the input's value with the scan and calls the page function barcodecart with it;
     * the scanner panel stays open for further scans.
     */
    @Override
    public void onTextResult2(CharSequence res) {
        lastScannedValue = (String) res;
        // escape the scanned value so it stays inside the JavaScript string literal
        String safeValue = lastScannedValue == null ? null : lastScannedValue.replace("\\", "\\\\").replace("'", "\\'");
        final String Javascript = "javascript:(function(){" +
                    "$('#" + searchFieldId + "').val('" + safeValue + "'); barcodecart('" + safeValue + "');" +
                    "})()";
        webView.loadUrl(Javascript);
    }

    /**
     * Replaces the input's value, fires keyup, and then closes the scanner panel, so this listener
     * handles one scan per opening.
     */
    @Override
    public void onTextResult3(CharSequence res) {
        lastScannedValue = (String) res;
        // escape the scanned value so it stays inside the JavaScript string literal
        String safeValue = lastScannedValue == null ? null : lastScannedValue.replace("\\", "\\\\").replace("'", "\\'");
        final String Javascript = "javascript:(function(){" +
                " $('#" + searchFieldId + "').val('" + safeValue + "'); $('#" + searchFieldId + "').keyup();" +
                " })()";
        webView.loadUrl(Javascript);
        closeBarcodeFrame();
    }

    // Android >= 13 : Request Notification permission once
    public void requestNotificationPermission() {
        // Asks for POST_NOTIFICATIONS with request code 112; any exception thrown while asking is
        // swallowed, so startup continues.
        try {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] {

                    Manifest.permission.POST_NOTIFICATIONS}
                    , 112);
        } catch (Exception ignored) {
            // Do nothing
        }
    }

    // Request storage permissions
    public void requestStoragePermissions () {
        // permissions to request
        String[] perms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        // Asks for whatever file access and camera need. With both features on and both
        // permissions missing, it requests all three permissions at once; otherwise only the
        // missing group of an enabled feature. Since hasPermission(2) is always true on Android 11
        // and later, only the camera is requested there.
        String[] storagePerms = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        String[] cameraPerms = { Manifest.permission.CAMERA };

        if (allowFileAccess && allowCamera
                && !hasPermission(2, getApplicationContext()) && !hasPermission(3, getApplicationContext())) {
            ActivityCompat.requestPermissions(MainActivity.this, perms, 2);
        } else if (allowFileAccess && !hasPermission(2, getApplicationContext())) {
            ActivityCompat.requestPermissions(MainActivity.this, storagePerms, 2);
        } else if (allowCamera && !hasPermission(3, getApplicationContext())) {
            ActivityCompat.requestPermissions(MainActivity.this, cameraPerms, 2);
        }
    }

    /**
     * Answers the single-Uri callback with the picked Uri, or with cameraImageUri when the result
     * has no intent (a camera capture); it answers with null unless the result is RESULT_OK.
     */
    public final void handleLegacyFileResult(final int requestCode, final int resultCode, final Intent resultIntent){
        Uri photoUri1 = null;
        if(resultCode == Activity.RESULT_OK) {
            try {
                if (resultIntent == null) {
                    photoUri1 = cameraImageUri;
                } else {
                    photoUri1 = resultIntent.getData();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The callback is set to null right after being answered, so the WebView never receives a
        // second answer for the same request.
        filePathCallback.onReceiveValue(photoUri1);
        filePathCallback = null;
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP) {
            Uri photoUri = null;
            if (resultCode == Activity.RESULT_OK)
                try {
                    if (resultIntent == null) {
                        photoUri = cameraImageUri;
                    } else {
                        photoUri = resultIntent.getData();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                }

            filePathCallback.onReceiveValue(photoUri);
            filePathCallback = null;
        }
    }

    /**
     * Turns a chooser result into Uris for the multi-file callback: every ClipData item for a
     * multiple pick, a single Uri from the data string, or the camera Uri when there is no intent.
     */
    public final void handleMultiFileResult(final int requestCode, final int resultCode, final Intent resultIntent){
        Uri[] photoUrisMultiple = null;
        if (resultCode == RESULT_OK) {
            try {
                if (resultIntent != null) {
                    String dataString = resultIntent.getDataString();
                    ClipData clipData = resultIntent.getClipData();
                    if (clipData != null) {
                        photoUrisMultiple = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            photoUrisMultiple[i] = item.getUri();
                        }
                    }
                    // The data string is checked after ClipData, so when both are present the
                    // single data-string Uri replaces the list.
                    if (dataString != null)
                        photoUrisMultiple = new Uri[]{Uri.parse(dataString)};
                } else {
                    photoUrisMultiple = new Uri[]{cameraImageUri};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null tells the WebView the pick was cancelled; the callback is then set to null.
        filePathCallbacks.onReceiveValue(photoUrisMultiple);
        filePathCallbacks = null;
    }

    /**
     * Handles file-chooser results, which use request code 1 as started in onShowFileChooser, and
     * also resets the status bar color, since the chooser may change it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent resultIntent) {

        super.onActivityResult(requestCode, resultCode, resultIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

            Uri[] photoUrisMultiple = null;

            // Only a successful result for request code 1 fills Uris; any other result reaches the
            // final onReceiveValue with null, which counts as a cancel.
            if (resultCode == RESULT_OK && requestCode == 1) {

                // Nothing is pending when both callbacks are null, so the result is ignored.
                if (filePathCallback == null && filePathCallbacks == null) {
                    return;
                }

                if (filePathCallback != null) {
                    handleLegacyFileResult(requestCode, resultCode, resultIntent);
                } else if (filePathCallbacks != null) {
                    handleMultiFileResult(requestCode, resultCode, resultIntent);
                }

                // handleMultiFileResult has already answered and cleared filePathCallbacks, so the
                // method ends here in that case.
                if (filePathCallbacks == null) return;

                // Reached when the single callback was handled while a multi callback is still
                // pending; a data string gives one Uri, otherwise ClipData gives one Uri per item
                // when multiple selection is allowed.
                if (resultIntent != null && resultIntent.getData() != null) {
                    String dataString = resultIntent.getDataString();
                    if (dataString != null) {
                        photoUrisMultiple = new Uri[]{Uri.parse(dataString)};

                    } else if (allowMultiple) {
                        if (resultIntent.getClipData() != null) {
                            int count = resultIntent.getClipData().getItemCount();
                            int currentItem = 0;
                            photoUrisMultiple = new Uri[count];
                            while (currentItem < count) {
                                Uri fileUri = resultIntent.getClipData().getItemAt(currentItem).getUri();
                                photoUrisMultiple[currentItem] = fileUri;
                                currentItem = currentItem + 1;
                            }
                        }
                    }
                } else if (pendingDataUri != null) {
                    // With no result data, pendingDataUri becomes the single answer.
                    photoUrisMultiple = new Uri[]{Uri.parse(pendingDataUri)};
                }
            }

            filePathCallbacks.onReceiveValue(photoUrisMultiple);
            filePathCallbacks = null;

        } else {

            // Before Lollipop only the single-Uri callback exists; it receives the result data, or
            // null when the result is not OK or has no intent.
            if(requestCode == 1) {
                if (filePathCallback == null) return;
                Uri result = null;
                if (resultIntent != null && resultCode == Activity.RESULT_OK) {
                    result = resultIntent.getData();
                }

                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Builds the screen: asks for the notification permission, sets up the WebView and its
     * JavaScript bridge, installs the navigation, keyboard, download and chooser handlers, and
     * loads either an app-link URL or homeUrl.
     */
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs only above S_V2, that is Android 13 and later, where posting notifications needs a
        // runtime permission; the request is made before super.onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (!shouldShowRequestPermissionRationale("112")) {
                requestNotificationPermission();
            }
        }

        super.onCreate(savedInstanceState);
        // load main view
        setContentView(R.layout.activity_main);

        // get intent data
        Intent intent = getIntent();
        // Data of the launching intent; a web link to the site opens that page in place of the
        // home page.
        Uri appLinkData = intent.getData();

        webView = findViewById(R.id.msw_view);
        WebSettings webSettings = webView.getSettings();

        // enable fcm
        requestFcmToken();

        // A.ENABLE JAVASCRIPT
        if (!isDebug) {
            // Outside debug mode JavaScript follows the configured flag; in debug mode this call
            // is skipped.
            webSettings.setJavaScriptEnabled(enableJavascript);
        }

        // PREFER CACHED CONTENT
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // F.ENABLE WEBSITE FORM STORAGE
        webSettings.setSaveFormData(saveFormData);

        // SET LOCAL FILE ACCESS
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);

        // SET ALLOW CONTENT ACCESS
        webSettings.setAllowContentAccess(true);

        // ALLOW UNIVERSAL ACCESS FOR LOCAL CONTENT
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // USE WIDE VIEWPORT FOR CONTENT
        webSettings.setUseWideViewPort(true);

        // ENABLE DOM STORAGE PERSISTENCE (USEFUL FOR LOGIN)
        webSettings.setDomStorageEnabled(true);

        // FIT CONTENT TO SCREEN WIDTH
        webSettings.setLoadWithOverviewMode(true);

        // LOAD IMAGE AUTOMATICALLY
        webSettings.setLoadsImagesAutomatically(true);

        // ALLOW PLAYBACK OF AUTOPLAY (BGM, ETC)
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // F.ENABLE WEBSITE FORM STORAGE
        webSettings.setSaveFormData(saveFormData);

        webSettings.setAllowFileAccess(true);

        webSettings.setAllowFileAccessFromFileURLs(true);

        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setUseWideViewPort(true);

        // ENABLE DATABASE STORAGE
        webSettings.setDatabaseEnabled(true);

        // EXPOSE NATIVE FUNCTIONS TO JAVASCRIPT
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        // Navigation goes through PageWebViewClient; this subclass also cancels every HTTP
        // authentication challenge, so pages behind basic auth fail to load.
        webView.setWebViewClient(new PageWebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication requests are declined
                handler.cancel();
            }


        });

        // Reports keyboard changes to the page as kbon(keyboard height, page height), both minus
        // the baseline, or as kboff(). Example: baseline 0, keyboard 800 and WebView height 1200
        // gives kbon(800,1200). The page has to define both functions.
        SoftKeyboardWatcher.attach(this, new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardStateChanged(boolean show, int keyboardHeight) {
                int webPageHeight = webView.getHeight();

                // A zero-height WebView means layout has not finished; the keyboard height
                // reported then is kept as the baseline.
                if (webPageHeight == 0) {
                    MainActivity.this.keyboardHeight = keyboardHeight;
                }

                if (show) {
                    String jsScript = "javascript: kbon(" ;
                    jsScript = jsScript + (keyboardHeight - MainActivity.this.keyboardHeight) + "," + (webPageHeight - MainActivity.this.keyboardHeight) + ")";
                    webView.loadUrl(jsScript);
                    // call js func kbon(height bawah, height atas)
                } else {
                    // call js func kboff()
                    webView.loadUrl("javascript: kboff()");
                }

            }
        });

        // download manager for WebView
        webView.setDownloadListener(new DownloadListener() {
            // Handles WebView downloads. Data URLs are decoded and saved as images in the gallery;
            // other URLs go to the system DownloadManager. Both need storage permission, and
            // without it the download is dropped after asking, so the user has to start it again.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                if (!hasPermission(2, getApplicationContext())) {
                    // request deny
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 2);
                } else {

                    if (url.startsWith("data:")) {
                        saveBase64Image(url);
                    } else {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // Passes the WebView's cookies and user agent to DownloadManager, so the
                        // server sees the same session as the page that offered the file.
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(getString(R.string.dl_downloading));
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Title and file name in Downloads are both guessed from the URL, the
                        // Content-Disposition header and the MIME type, and the notification stays
                        // after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                        Toast.makeText(getApplicationContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // From Lollipop the status bar uses colorPrimaryDark, rendering is hardware accelerated,
        // and http content is allowed inside https pages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

            webView.setLayerType(
                    View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // hide the vertical scroll bar
        webView.setVerticalScrollBarEnabled(false);

        // check if opened via app link
        if (appLinkData != null
                && ("https".equalsIgnoreCase(appLinkData.getScheme()) || "http".equalsIgnoreCase(appLinkData.getScheme()))
                && getHost(appLinkData.toString()).equals(homeHost)) {
            loadOrOpenUrl(appLinkData.toString() + (appLinkData.getQuery() == null ? "?" : "&") + "apk=true", false, redirectCount);
        }
        else {
            loadOrOpenUrl(homeUrl, false, redirectCount);
        }

        // Filechooser Android >= 5.0 (SDK = 21)
        webView.setWebChromeClient(new WebChromeClient() {
            // Grants every resource a page asks for (camera, microphone and so on) when the
            // requesting origin's host is homeHost, and denies all other origins; below Android 6
            // the request is left unanswered.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // only the shop's own pages get the camera or microphone
                    if (getHost(request.getOrigin().toString()).equals(homeHost)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
            @Override
            public void onProgressChanged(WebView view, int prog) {
            }

            // A 1x1 transparent bitmap is returned as the video poster, so nothing shows before a
            // video plays.
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                return bitmap;
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Both storage and camera permission are needed; without them it asks and returns
                // false, which tells the WebView the chooser was not shown and leaves filePath
                // unanswered.
                if (!hasPermission(2, getApplicationContext()) || !hasPermission(3, getApplicationContext())) {
                    requestStoragePermissions();
                    return false;
                }
                // double check // A.ALLOW FILE ACCESS ?
                if (allowFileAccess) {
                    // if callback is pending, cancel it
                    if (getFilePathCallbacks(MainActivity.this) != null) {
                        // Only one chooser can be pending; the older callback is answered with
                        // null before the new one takes its place.
                        getFilePathCallbacks(MainActivity.this).onReceiveValue(null);
                    }

                    // create images storage path and new file if not exist
                    File photoDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "FolderName");
                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }
                    // Names the camera file Pictures/FolderName/IMG_<millis>.jpg. Its Uri is
                    // stored before the chooser opens, so a result without an intent can be mapped
                    // to this photo.
                    File photo = new File(photoDir
                            + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

                    // set callbacks for Android >= 5.0
                    setCameraImageUri(MainActivity.this, Uri.fromFile(photo));
                    setFilePathCallback(MainActivity.this, filePath);
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                    // open any file types (enabled with GET_CONTENT) // D. ENABLE OPEN FILE TYPES
                    if (!useGetContent) {
                        // Unless GET_CONTENT is configured to open any file, the picker is limited
                        // to openable files of the configured MIME type, plus images and CSV
                        // through EXTRA_MIME_TYPES, with multiple selection when allowed.
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // set file types code
                        intent.setType(getMimeTypes());
                        intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[] {"image/*","text/comma-separated-values"});
                        // E. ENABLE MULTIPLE FILE UPLOAD
                        if (allowMultiple) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                    }

                    // Wraps the picker in a titled chooser; request code 1 is the code
                    // onActivityResult accepts as a chooser result.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intent});
                    startActivityForResult(chooserIntent, 1);
                }

                // True tells the WebView the request is handled; the stored callback is answered
                // later in onActivityResult.
                return true;
            }
        });
    }

    /**
     * Back steps through WebView history; at its start it asks before finishing the activity, and
     * "No" keeps the app open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.exit_app);
                    builder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "Ya" + "</font>"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    builder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + "Tidak" + "</font>"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // The back key is always consumed here, so the default handling (finishing the
                // activity) never runs for it.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only request code 112 is looked at, and its result goes into a local only. Bluetooth, camera
     * and storage grants start nothing here, so the page has to call the bridge method again after
     * the user allows it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
            }
        }
    }


    /**
     * Restores the WebView history and state saved in onSaveInstanceState, for example after a
     * configuration change.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the state of the WebView
        webView.restoreState(savedInstanceState);
    }

    /**
     * On Android 6 and later the recents entry shows the app name, the launcher icon and
     * colorPrimary.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.app_name), bm, getColor(R.color.colorPrimary));
            setTaskDescription(taskDescription);
        }
    }

    /**
     * Saves the WebView state with the activity so onRestoreInstanceState can bring it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        webView.saveState(outState);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
    /**
     * Prints a text receipt on the first Bluetooth slot. If a permission is missing, it asks for
     * that one and prints nothing, so the page has to call again. An index of 99999 gives the
     * not-found alert. A cached selectedPrinter is used as is; otherwise the paired printer at
     * index is connected, cached and recorded.
     */
    public void printReceipt(String message, String type,Bitmap logo, int size, int index){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
            } else {
                AlertDialog.Builder alertDialog;
                if (index == 99999) {
                    alertDialog = new AlertDialog.Builder(this)
                            .setMessage("Printer tidak ditemukan\nSilahkan pilih printer di menu setting lannevan")
                            .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                    alertDialog.show();
                } else if (selectedPrinter != null) {
                    // PrinterConnectTask runs the job with the activity as context; building the
                    // job here only formats text and images.
                    PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                    PrintJob job = buildTextReceipt(selectedPrinter, message ,type, logo, size);
                    task.execute(job);
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        alertDialog = new AlertDialog.Builder(this)
                                .setMessage("Silahkan aktifkan bluetooth")
                                .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                        alertDialog.show();
                    } else {
                        final BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
                        // An index past the end of the paired list shows the re-select alert.
                        // Example: with two paired printers, index 2 fails and index 1 uses the
                        // second one.
                        if (printers.length > index) {
                            PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                            this.selectedPrinter = printers[index];
                            PrintJob job = buildTextReceipt(selectedPrinter, message ,type, logo, size);
                            task.execute(job);
                            // Recording the index keeps idprinter and printstruk2's slot choice in
                            // line with the printer used.
                            this.printerIndex = index;
                        } else {
                            alertDialog = new AlertDialog.Builder(this)
                                    .setMessage("Printer tidak ditemukan\nSilahkan pilih ulang printer di menu setting lannevan")
                                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Second-slot version of printReceipt, using selectedPrinter2; a printer looked up by index is
     * cached in selectedPrinter2.
     */
    public void printReceiptSecond(String message, String type,Bitmap logo, int size, int index){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
            } else {
                AlertDialog.Builder alertDialog;
                if (index == 99999) {
                    alertDialog = new AlertDialog.Builder(this)
                            .setMessage("Printer tidak ditemukan\nSilahkan pilih printer di menu setting lannevan")
                            .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                    alertDialog.show();
                } else if (selectedPrinter2 != null) {
                    PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                    PrintJob job = buildTextReceipt(selectedPrinter2, message ,type, logo, size);
                    task.execute(job);
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        alertDialog = new AlertDialog.Builder(this)
                                .setMessage("Silahkan aktifkan bluetooth")
                                .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                        alertDialog.show();
                    } else {
                        final BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
                        // The length check also turns away an empty paired list.
                        if (printers.length > index && printers.length != 0) {
                            PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                            this.selectedPrinter2 = printers[index];
                            PrintJob job = buildTextReceipt(selectedPrinter2, message ,type, logo, size);
                            task.execute(job);
                        } else {
                            alertDialog = new AlertDialog.Builder(this)
                                    .setMessage("Printer tidak ditemukan\nSilahkan pilih ulang printer di menu setting lannevan")
                                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same permission, cache and index rules as printReceipt, but prints a barcode image through
     * buildBarcodeReceipt on the first slot.
     */
    public void printBarcode(Bitmap bitmap, int width, int index){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
            } else {
                AlertDialog.Builder alertDialog;
                if (index == 99999) {
                    alertDialog = new AlertDialog.Builder(this)
                            .setMessage("Printer tidak ditemukan\nSilahkan pilih printer di menu setting lannevan")
                            .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                    alertDialog.show();
                } else if (selectedPrinter != null) {
                    PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                    PrintJob job = buildBarcodeReceipt(selectedPrinter, bitmap, width);
                    task.execute(job);
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        alertDialog = new AlertDialog.Builder(this)
                                .setMessage("Silahkan aktifkan bluetooth")
                                .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                        alertDialog.show();
                    } else {
                        final BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
                        if (printers.length > index) {
                            PrinterConnectTask task = new PrinterConnectTask(MainActivity.this);
                            this.selectedPrinter = printers[index];
                            PrintJob job = buildBarcodeReceipt(selectedPrinter, bitmap ,width);
                            task.execute(job);
                            this.printerIndex = index;
                        } else {
                            alertDialog = new AlertDialog.Builder(this)
                                    .setMessage("Printer tidak ditemukan\nSilahkan pilih ulang printer di menu setting lannevan")
                                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null);
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Data for the next USB print, stored before the permission request and read when the answer
     * arrives; a second request before that answer replaces it.
     */
    public String pendingAction, pendingReceiptText, pendingReceiptType;
    public int pendingWidth;
    public Bitmap pendingLogo, pendingBarcodeBitmap;
    public int pendingBarcodeWidth;

    /**
     * Receives the system's answer to a USB permission request; the print methods register it
     * before each request.
     */
    public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // registered anew by each USB print: one answer, one print
                unregisterReceiver(this);
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Denial, or a broadcast without a device, prints nothing and leaves no
                    // message.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            // "barcode" prints the stored bitmap; any other action prints the
                            // stored text receipt.
                            if (pendingAction.equals("barcode")) {
                                SimplePrintTask task = new SimplePrintTask(context);
                                UsbConnection connection = new UsbConnection(usbManager, usbDevice);
                                PrintJob job = buildBarcodeReceipt(connection, pendingBarcodeBitmap, pendingBarcodeWidth);
                                task.execute(job);
                            } else {
                                SimplePrintTask task = new SimplePrintTask(context);
                                UsbConnection connection = new UsbConnection(usbManager, usbDevice);
                                PrintJob job = buildTextReceipt(connection, pendingReceiptText, pendingReceiptType, pendingLogo, pendingWidth);
                                task.execute(job);
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Uses the first connected USB printer. The receipt is stored in the pending fields, the
     * receiver is registered, and the system is asked for device permission; printing happens in
     * usbPermissionReceiver once access is granted.
     */
    public void printReceiptUsb(String message, String type,Bitmap logo, int width){
        UsbConnection connection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (connection != null && usbManager != null) {
            pendingAction = "struk";
            pendingReceiptText = message;
            pendingReceiptType = type;
            pendingLogo = logo;
            pendingWidth = width;
            PendingIntent permissionIntent;
            // From Android 12 a PendingIntent must state its mutability, and the mutable form lets
            // the system add the device and grant extras to the broadcast.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            }
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            // Registration has to come before requestPermission so the answer broadcast is not
            // missed.
            registerReceiver(usbPermissionReceiver, filter);
            usbManager.requestPermission(connection.getDevice(), permissionIntent);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Printer tidak ditemukan\nSilahkan hubungkan dengan printer")
                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null)
                    .show();
        }
    }

    /**
     * Barcode version of printReceiptUsb; it stores the bitmap and width under the "barcode"
     * action.
     */
    public void printBarcodeUsb(Bitmap bitmap, int width){
        UsbConnection connection = UsbPrintersConnections.selectFirstConnected(this);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (connection != null && usbManager != null) {
            pendingAction = "barcode";
            pendingBarcodeBitmap = bitmap;
            pendingBarcodeWidth = width;
            PendingIntent permissionIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            }
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            registerReceiver(usbPermissionReceiver, filter);
            usbManager.requestPermission(connection.getDevice(), permissionIntent);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Printer tidak ditemukan\nSilahkan hubungkan dengan printer")
                    .setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + "OK" + "</font>"), null)
                    .show();
        }
    }

    /**
     * Builds the ESC/POS job: "<br>" becomes a newline, type "1" puts the centred logo and a
     * centred whitespace image at the top, and a final "[L]" line is added. Example: "A<br>B" with
     * type "0" gives "A\nB[L]\n".
     */
    @SuppressLint("SimpleDateFormat")
    public PrintJob buildTextReceipt(DeviceConnection connection, String message, String type, Bitmap logo, int size) {
        // Images are converted with printJob's fixed 16.0F setting, while the returned job uses
        // the caller's size.
        PrintJob printJob = new PrintJob(connection, 203, 16.0F, 32);
        PrintJob job = new PrintJob(connection, 203, size,32);
        String text = message.replace("<br>", "\n");
        if (type.equals("1")) {
            text = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printJob,  logo) +
                    "</img>\n[C] <img>" +
                    PrinterTextParserImg.drawableToHexadecimalString(printJob, getApplicationContext()
                            .getResources()
                            .getDrawableForDensity(R.drawable.whitspace, DisplayMetrics.DENSITY_MEDIUM)) +
                    "</img>\n" + text;
        }
        text += "[L]\n";
        job.addLine(text);
        return job;
    }

    /**
     * Puts the barcode bitmap centred on its own line, followed by two empty left-aligned lines;
     * the image is converted with the 80.0F job and printed with a job of the given size.
     */
    @SuppressLint("SimpleDateFormat")
    public PrintJob buildBarcodeReceipt(DeviceConnection connection, Bitmap bitmap, int size) {
        PrintJob printJob = new PrintJob(connection, 203, 80.0F, 32);
        PrintJob job = new PrintJob(connection, 203, size,32);
        String barcode = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printJob, bitmap) + "</img>\n[L]\n[L]\n";
        job.addLine(barcode);
        return job;
    }

    /*
        Function to generate random id
    */
    public String generateRandomId() {
        // 130 random bits written in base 32 (5 bits per digit) give at most 26 characters from
        // 0-9 and a-v.
        return new BigInteger(130, secureRandom).toString(32);
    }

    /**
     * Writes a bitmap as PNG to public Pictures. From Android 10 it inserts a MediaStore row with
     * the given name, type and relative path and writes into it; earlier it writes a file and has
     * the media scanner index it. Returns the content or file Uri.
     */
    public final Uri saveBitmapToGallery(Context context, Bitmap bitmap, String mimeType, String displayName) throws IOException {

        String relativeLocation = Environment.DIRECTORY_PICTURES;
        File outputFile = null;
        Uri imageUri = null;

        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                final ContentValues contentValues = new ContentValues();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);

                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // A null insert means no row was created, reported as an IOException for the
                // callers to catch.
                if (imageUri == null) throw new IOException("Failed to create new MediaStore record.");

                stream = resolver.openOutputStream(imageUri);

            } else {

                String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

                File file = new File(imagePath);

                if(!file.exists()) {
                    file.mkdir();
                }

                // Before Android 10 the file is named displayName + ".png" in the public Pictures
                // folder, which is created when missing.
                File image = new File(file, displayName + ".png");
                outputFile = image;

                stream = new FileOutputStream(image);

            }

            // PNG is lossless, so the quality value 100 has no effect; a false result is turned
            // into an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("Failed to save bitmap.");

            stream.flush();

        } finally {

            // The stream is closed in finally, so it is released even when compress or flush
            // throws.
            if (stream != null) stream.close();

        }

        // outputFile is set only on the pre-Android-10 path; the scan makes the file visible in
        // gallery apps, and its file Uri is returned.
        if (outputFile != null) {

            MediaScannerConnection.scanFile(context, new String[]{outputFile.toString()}, null, null);
            imageUri = Uri.fromFile(outputFile);

        }

        return imageUri;

    }

    /**
     * WebViewClient for the main page: it reveals the WebView after the first load, sends link
     * clicks through shouldOverrideLoad, and swaps in a local error page when a main page fails.
     */
    public class PageWebViewClient extends WebViewClient {

        public PageWebViewClient() {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        /**
         * Hides the welcome and loading views and shows the WebView after each page finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.msw_welcome).setVisibility(View.GONE);
            findViewById(R.id.msw_loading_progress).setVisibility(View.GONE);
            findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
        }

        /**
         * WebView calls the WebResourceRequest overload on Android 7 and later and the String
         * overload before that; both end in shouldOverrideLoad.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return  shouldOverrideLoad(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideLoad(view, url);
        }

        /**
         * Only main-frame failures count; the bundled error page is loaded through loadOrOpenUrl,
         * so it also gets a rid parameter.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String errorPageUrl = "file:///android_asset/error.html";

            // a failed image or script leaves the page as it is
            if (!request.isForMainFrame()) return;

            // every error of the page itself ends on the same error page
            Toast.makeText(getApplicationContext(), getString(R.string.went_wrong), Toast.LENGTH_SHORT).show();
            loadOrOpenUrl(errorPageUrl, false, redirectCount);
        }

    }

}
