/*
 * Barcode scanning fragment that throttles its results. It decodes the same eight one-dimensional
 * formats continuously. After a decoded text is accepted, any further results within two seconds
 * are dropped. An accepted text plays a beep without vibrating and is passed to the host through
 * onTextResult2. The host is checked for ThrottledScanFragment.ScanResultListener in onAttach and
 * cleared in onDetach. The camera runs between onResume and onPause.
 */
package app.scanner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.lannevan.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

public class ThrottledScanFragment extends Fragment {
    public DecoratedBarcodeView barcodeView;
    public BeepManager beepManager;
    public ScanResultListener listener;

    public BarcodeCallback scanCallback = new BarcodeCallback() {
        String lastText;
        // Kept inside the callback object, so the throttle state lasts as long as this fragment
        // instance; starting at 0 lets the first result always pass.
        long lastScanTime = 0;

        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // The gap is measured against the last accepted result only, and the text is not
                // compared. A different barcode inside the window is dropped too. Accepted at
                // 10000, then 11500 is dropped (gap 1500) and 12000 passes (gap 2000).
                final long now = System.currentTimeMillis();
                // ignore results that arrive within two seconds of the previous one
                if ((now - lastScanTime) >= 2000) {
                    beepManager.playBeepSound();
                    lastText = result.getText();

                    listener.onTextResult2(lastText);
                    // The time is read after the listener returns, so slow handling pushes the
                    // next accepted result later; rejected results never move the window.
                    lastScanTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without the interface, attaching fails with a RuntimeException.
        if (context instanceof ScanResultListener) {
            this.listener = (ScanResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "must implement fragmentlistener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Added to the activity's window, so it affects the whole activity.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        List<BarcodeFormat> formats = Arrays.asList(
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODABAR,
            BarcodeFormat.UPC_A,
            BarcodeFormat.ITF,
            BarcodeFormat.EAN_13
        );

        barcodeView = view.findViewById(R.id.barcode_view);
        // Setting the decoder factory after this call makes the fixed format list the one used.
        barcodeView.initializeFromIntent(getActivity().getIntent());
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText("");
        barcodeView.decodeContinuous(scanCallback);

        // Created after decoding is registered; the callback reads beepManager only when a result
        // is handled.
        beepManager = new BeepManager(getActivity());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference once the fragment is detached.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * The method is named onTextResult2, so one activity can also implement the other scanner
     * fragments' listeners without a clash.
     */
    public interface ScanResultListener {
        void onTextResult2(CharSequence string);
    }
}
