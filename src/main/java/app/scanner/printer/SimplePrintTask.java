/*
 * Uses BasePrintTask unchanged: prints with the job's own connection and no callback.
 */
package app.scanner.printer;

import android.content.Context;

public class SimplePrintTask extends BasePrintTask {
    public SimplePrintTask(Context context) {
        super(context);
    }
}
