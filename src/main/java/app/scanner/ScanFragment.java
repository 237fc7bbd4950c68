/*
 * Shows a camera barcode view that keeps decoding a fixed list of eight one-dimensional formats.
 * Each decoded text makes it beep, vibrate and pass the text to the host activity. onAttach
 * requires the host to implement ScanResultListener and stores it. onCreateView builds the view
 * and starts continuous decoding, and onResume and onPause start and stop the camera with the
 * fragment. No time gap is enforced between reports, so a barcode that stays in view can be
 * reported again on later decodes.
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

public class ScanFragment extends Fragment {
    public DecoratedBarcodeView barcodeView;
    public BeepManager beepManager;
    public ScanResultListener listener;
    /**
     * Milliseconds of the latest decode callback, written on every callback whether or not it
     * carried text.
     */
    public long lastScanTime;

    /**
     * Shared by all decodes of this fragment, so lastText holds the most recent non-null text.
     */
    public BarcodeCallback scanCallback = new BarcodeCallback() {
        String lastText;

        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                beepManager.playBeepSoundAndVibrate();
                lastText = result.getText();

                // The listener is set in onAttach and cleared in onDetach, so this call expects
                // the fragment to be attached.
                listener.onTextResult3(lastText);
            }

            lastScanTime = System.currentTimeMillis();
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
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException instead of failing later on the first scan.
        if (context instanceof ScanResultListener) {
            this.listener = (ScanResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "must implement fragmentlistener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is added to the activity's window, so it covers the whole activity and not just
        // this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        beepManager = new BeepManager(getActivity());
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        barcodeView = view.findViewById(R.id.barcode_view);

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
        // The decoder factory must be set after this call, which also configures decoding, so the
        // fixed format list below takes effect over anything the intent supplies.
        barcodeView.initializeFromIntent(getActivity().getIntent());
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText("");
        // Continuous mode keeps calling scanCallback after each result instead of stopping after
        // the first.
        barcodeView.decodeContinuous(scanCallback);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    public interface ScanResultListener {
        void onTextResult3(CharSequence string);
    }
}
