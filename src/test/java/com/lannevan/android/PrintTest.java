package com.lannevan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

@Config(shadows = PrintTest.PrinterPort.class)
public class PrintTest extends AppTest {
    static final String RECEIPT = "[C]TOKO MAJU<br>[L]Kopi x2[R]10.000";
    /** The receipt's ESC/POS bytes: initialise, code table 16, the centred line, two columns, feed, cut. */
    static final String RECEIPT_BYTES = "\u001Ba\u0001TOKO MAJU\n\u001Ba\u0000Kopi x2" + " ".repeat(19) + "10.000\n\u001BJ\u0003\u001DV\u0001";
    static final String PRINTED = "Struk telah dicetak";
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    BluetoothAdapter adapter;
    InputStream sink;

    /** Robolectric's UsbManager, keeping the connection that the app opens, to read what was sent. */
    @Implements(UsbManager.class)
    public static class PrinterPort extends ShadowUsbManager {
        static UsbDeviceConnection opened;
        static int opens;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opens++;
            return opened = super.openDevice(device);
        }
    }

    /** Launches the app with Bluetooth on, the user's yes to it, and these printers paired; the first takes bytes. */
    void pair(String... names) throws IOException {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String name : names) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:" + (10 + devices.size()));
            shadowOf(device).setName(name);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        sink = shadowOf(devices.iterator().next().createRfcommSocketToServiceRecord(BluetoothConnection.SERIAL_PORT_PROFILE)).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                sink.transferTo(printed);
            } catch (IOException ignored) {
                // the writer is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    String printed() {
        return printed.toString(StandardCharsets.ISO_8859_1);
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    boolean printedReceipt() throws InterruptedException {
        return waitUntil(() -> PRINTED.equals(message()) && printed().endsWith("\u001DV\u0001"));
    }

    @Test
    public void pickedPrintersAreNamedAndResetClearsThem() throws Exception {
        pair("Kasir", "Dapur");
        onBridgeThread(() -> bridge().pilihprinter());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pilih printer bluetooth", shadowOf(chooser).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Kasir", "Dapur"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        onBridgeThread(() -> bridge().pilihprinter2());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MainActivity.JsBridge page = bridge();
        assertArrayEquals(new String[] {"Dapur", "1", "Kasir", "0"},
                new String[] {page.namaprinter(), page.idprinter(), page.namaprinter2(), page.idprinter2()});
        assertEquals("Dapur", activity.selectedPrinter.getDevice().getName());
        page.resetprinter();
        assertArrayEquals(new String[] {null, "0", null, "0"},
                new String[] {page.namaprinter(), page.idprinter(), page.namaprinter2(), page.idprinter2()});
        assertNull(activity.selectedPrinter2);

        shadowOf(adapter).setEnabled(false);
        onBridgeThread(() -> bridge().pilihprinter());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && "Bluetooth tidak aktif\nSilahkan aktifkan bluetooth".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
    }

    @Test
    public void receiptPrintsOnIndexedPrinterWithProgress() throws Exception {
        pair("Kasir", "Dapur");
        onBridgeThread(() -> bridge().printstruk(RECEIPT, "0", "", 58, 1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(printedReceipt());
        assertEquals("\u001B@\u001Bt\u0010" + RECEIPT_BYTES, printed());
        assertEquals("Dapur", activity.selectedPrinter.getDevice().getName());
        assertEquals("1", bridge().idprinter());
    }

    @Test
    public void logoFromItsUrlPrintsAboveReceipt() throws Exception {
        BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            pair("Kasir");
            Robolectric.setupContentProvider(PicassoProvider.class);
            String logo = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
            onBridgeThread(() -> bridge().printstruk(RECEIPT, "1", logo, 58, 0));
            assertTrue(printedReceipt());
        } finally {
            server.stop(0);
        }
        // 16 x 2 black dots of logo, then the 120 x 16 dots of white space under it
        String logoRaster = "\u001Ba\u0001\u001Dv0\u0000\u0002\u0000\u0002\u0000" + "\u00FF".repeat(4);
        String spaceRaster = "\u001Ba\u0001\u001Dv0\u0000\u000F\u0000\u0010\u0000" + "\u0000".repeat(15 * 16);
        assertEquals("\u001B@\u001Bt\u0010" + logoRaster + spaceRaster + RECEIPT_BYTES, printed());
    }

    @Test
    public void missingPrinterShowsWhyAndPrintsNothing() throws Exception {
        pair("Kasir");
        onBridgeThread(() -> bridge().printstruk(RECEIPT, "0", "", 58, 99999));
        assertEquals("Printer tidak ditemukan\nSilahkan pilih printer di menu setting lannevan", message());
        onBridgeThread(() -> bridge().printstruk(RECEIPT, "0", "", 58, 1));
        assertEquals("Printer tidak ditemukan\nSilahkan pilih ulang printer di menu setting lannevan", message());
        shadowOf(adapter).setEnabled(false);
        onBridgeThread(() -> bridge().printstruk(RECEIPT, "0", "", 58, 0));
        assertEquals("Silahkan aktifkan bluetooth", message());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals("", printed());
    }

    @Test
    public void secondReceiptGoesToPrinterTwoUnlessIndexIsPrinterOne() throws Exception {
        pair("Kasir", "Dapur");
        onBridgeThread(() -> bridge().printstruk2(RECEIPT, "0", "", 58, 0));
        assertTrue(printedReceipt());
        assertEquals("Kasir", activity.selectedPrinter.getDevice().getName());
        assertNull(activity.selectedPrinter2);
        ShadowDialog.reset();
        onBridgeThread(() -> bridge().printstruk2(RECEIPT, "0", "", 58, 1));
        assertTrue(printedReceipt());
        assertEquals("Dapur", activity.selectedPrinter2.getDevice().getName());
        assertEquals(2, printed().split("TOKO MAJU").length - 1);
    }

    @Test
    public void barcodeImagePrintsCentredRaster() throws Exception {
        pair("Kasir");
        onBridgeThread(() -> bridge().printbarcode(FilesTest.PNG + "#kode", 58, 0));
        assertTrue(printedReceipt());
        assertTrue(printed().startsWith("\u001B@\u001Bt\u0010\u001Ba\u0001\u001Dv0\u0000\u0001\u0000\u0001\u0000"));
    }

    @Test
    public void usbPrintsAfterThePermissionIsGranted() throws Exception {
        launch();
        onBridgeThread(() -> bridge().printusb(RECEIPT, "0", "", 58));
        assertEquals("Printer tidak ditemukan\nSilahkan hubungkan dengan printer", message());

        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "POS58",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        Intent granted = new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);

        onBridgeThread(() -> bridge().printusb(RECEIPT, "0", "", 58));
        activity.sendBroadcast(granted);
        assertTrue(waitUntil(() -> PRINTED.equals(message())));
        byte[] sent = new byte[5 + RECEIPT_BYTES.length()];
        shadowOf(PrinterPort.opened).readOutgoingData(sent);
        assertEquals("\u001B@\u001Bt\u0010" + RECEIPT_BYTES, new String(sent, StandardCharsets.ISO_8859_1));

        ShadowDialog.reset();
        PrinterPort.opens = 0;
        onBridgeThread(() -> bridge().printbarcodeusb(FilesTest.PNG + "#kode", 58, 0));
        activity.sendBroadcast(granted);
        assertTrue(waitUntil(() -> PRINTED.equals(message())));
        sent = new byte[16];
        shadowOf(PrinterPort.opened).readOutgoingData(sent);
        assertEquals("\u001B@\u001Bt\u0010\u001Ba\u0001\u001Dv0\u0000\u0001\u0000\u0001\u0000",
                new String(sent, StandardCharsets.ISO_8859_1));
        assertEquals(1, PrinterPort.opens);
    }

    @Test
    public void unreachablePrinterAndMalformedTextShowTheirMessages() throws Exception {
        pair("Kasir");
        sink.close(); // the printer's link drops
        onBridgeThread(() -> bridge().printstruk(RECEIPT, "0", "", 58, 0));
        assertTrue(waitUntil(() -> "Printer tidak ditemukan\nSilahkan hubungkan dengan printer".equals(message())));

        pair("Kasir");
        onBridgeThread(() -> bridge().printstruk("[C]<img>00FF", "0", "", 58, 0));
        assertTrue(waitUntil(() -> "It seems to be an invalid syntax problem.".equals(message())));
        assertEquals("Invalid formatted text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
