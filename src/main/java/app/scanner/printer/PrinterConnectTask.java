/*
 * Makes sure a job has a working printer link before printing. A job without a connection is
 * rebuilt on the first paired Bluetooth printer, with the same size and lines. A job with a
 * connection has that connection opened. The base class then does the printing.
 */
package app.scanner.printer;

import android.content.Context;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class PrinterConnectTask extends BasePrintTask {
    public PrinterConnectTask(Context context) {
        super(context);
    }

    @Override
    public PrintResult doInBackground(PrintJob... jobs) {
        if (jobs.length == 0) {
            return new PrintResult(null, 2);
        }
        final PrintJob pj = jobs[0];
        DeviceConnection connection = pj.getConnection();
        publishProgress(1);

        if (connection == null) {
            // no connection given: replace the job with one on a paired bluetooth printer
            connection = BluetoothPrintersConnections.selectFirstPaired();
            jobs[0] = new PrintJob(connection, pj.getPrinterDpi(), pj.getPrinterWidthMM(), pj.getPrinterNbrCharactersPerLine());
            jobs[0].setLines(pj.getLines());
        } else {
            try {
                // A failed connect is only logged here; control still goes on to the base printing
                // step.
                connection.connect();
            } catch (EscPosConnectionException e) {
                e.printStackTrace();
            }
        }

        return super.doInBackground(jobs);
    }
}
