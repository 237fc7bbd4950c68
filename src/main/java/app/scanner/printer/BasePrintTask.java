/*
 * Prints a PrintJob's lines to an ESC/POS printer on a background thread, showing a four-step
 * progress dialog meanwhile. doInBackground sends each line as its own cut receipt. It returns a
 * PrintResult whose code is 1 for success, 2 for no job or no connection, and 3 to 6 for
 * connection, formatting, encoding or barcode errors. onPostExecute turns that code into an alert.
 * It then calls the optional PrintCallback, onSuccess for code 1 and onError otherwise. Subclasses
 * can override doInBackground to prepare the job and then call this one.
 */
package app.scanner.printer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

import java.lang.ref.WeakReference;

/**
 * Takes PrintJob inputs, reports Integer progress steps and returns a PrintResult.
 */
public abstract class BasePrintTask extends AsyncTask<PrintJob, Integer, BasePrintTask.PrintResult> {
    /**
     * Held weakly so a running task does not keep the screen alive; the UI steps return early once
     * the context is gone.
     */
    public WeakReference<Context> contextRef;
    public ProgressDialog progressDialog;
    public PrintCallback callback;

    public BasePrintTask(Context context) {
        this(context, null);
    }

    public BasePrintTask(Context context, PrintCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    public PrintResult doInBackground(PrintJob... jobs) {
        // An empty call returns code 2 with no job and publishes no progress; only the first job
        // is ever printed.
        if (jobs.length == 0) {
            return new PrintResult(null, 2);
        }

        publishProgress(1);

        PrintJob currentJob = jobs[0];
        try {
            final DeviceConnection connection = currentJob.getConnection();
            if (connection == null) return new PrintResult(null, 2);
            // Builds the printer from the job's size values, with windows-1252 text sent under
            // ESC/POS code table 16.
            EscPosPrinter printer = new EscPosPrinter(connection, currentJob.getPrinterDpi(), currentJob.getPrinterWidthMM(),
                    currentJob.getPrinterNbrCharactersPerLine(), new EscPosCharsetEncoding("windows-1252", 16));
            publishProgress(3);
            for (String line : currentJob.getLines()) {
                // Each array entry becomes a separate receipt, with 3 mm of paper fed before the
                // cut.
                printer.printFormattedTextAndCut(line, 3);
                // A half-second pause after each receipt; a job of four lines spends about 2 s
                // sleeping.
                Thread.sleep(500);
            }
            publishProgress(4);
        } catch (EscPosConnectionException e) {
            e.printStackTrace();
            return new PrintResult(currentJob, 3);
        } catch (EscPosParserException e) {
            e.printStackTrace();
            return new PrintResult(currentJob, 4);
        } catch (EscPosEncodingException e) {
            e.printStackTrace();
            return new PrintResult(currentJob, 5);
        } catch (EscPosBarcodeException e) {
            e.printStackTrace();
            return new PrintResult(currentJob, 6);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new PrintResult(currentJob, 1);
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it stays
        // until onPostExecute dismisses it.
        if (progressDialog == null) {
            final Context context = contextRef.get();
            if (context == null) return;

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Sedang mencetak");
            progressDialog.setProgressNumberFormat("%1d / %2d");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // The step value is both the message selector and the bar position out of 4, so step 3
        // shows 3 / 4 with the printing message.
        switch (values[0]) {
            case 1:
                progressDialog.setMessage("Connecting printer...");
                break;
            case 2:
                progressDialog.setMessage("Printer terkoneksi");
                break;
            case 3:
                progressDialog.setMessage("Printer sedang mencetak");
                break;
            case 4:
                progressDialog.setMessage("Printer telah selesai");
                break;
        }

        progressDialog.setProgress(values[0]);
        progressDialog.setMax(4);
    }

    @Override
    public void onPostExecute(PrintResult result) {
        progressDialog.dismiss();
        progressDialog = null;

        final Context context = contextRef.get();
        if (context == null) return;

        // Codes outside 1 to 6 show no alert but still reach the callback.
        switch (result.getResultCode()) {
            case 1:
                new AlertDialog.Builder(context)
                        .setMessage("Struk telah dicetak")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
            case 2: // no printer connection
                new AlertDialog.Builder(context)
                        .setMessage("Silahkan pilih ulang printer di menu setting Tokoku")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
            case 3: // printer not found
                new AlertDialog.Builder(context)
                        .setMessage("Printer tidak ditemukan\nSilahkan hubungkan dengan printer")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
            case 4: // invalid formatted text
                new AlertDialog.Builder(context)
                        .setTitle("Invalid formatted text")
                        .setMessage("It seems to be an invalid syntax problem.")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
            case 5: // bad encoding
                new AlertDialog.Builder(context)
                        .setTitle("Bad selected encoding")
                        .setMessage("The selected encoding character returning an error.")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
            case 6: // invalid barcode
                new AlertDialog.Builder(context)
                        .setTitle("Invalid barcode")
                        .setMessage("Data send to be converted to barcode or QR code seems to be invalid.")
                        .setPositiveButton(Html.fromHtml("<font color='#ffffff'>OK</font>"), null)
                        .show();
                break;
        }

        // Runs after the alert is shown; for code 2 the job passed on is null.
        if (callback != null) {
            if (result.getResultCode() == 1) { // success
                callback.onSuccess(result.getJob());
            } else {
                callback.onError(result.getJob(), result.getResultCode());
            }
        }
    }

    public abstract static class PrintCallback {
        public abstract void onError(PrintJob job, int code);

        public abstract void onSuccess(PrintJob job);
    }

    /**
     * Pairs the job that was attempted with the numeric outcome used by onPostExecute.
     */
    public static class PrintResult {
        public PrintJob job;
        public int resultCode;

        public PrintResult(PrintJob job, int resultCode) {
            this.job = job;
            this.resultCode = resultCode;
        }

        public PrintJob getJob() {
            return job;
        }

        public int getResultCode() {
            return resultCode;
        }
    }
}
