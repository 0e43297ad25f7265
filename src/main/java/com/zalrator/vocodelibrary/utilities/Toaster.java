/*
 * Shows toasts by posting them to a Handler, so callers on any thread can have them shown on that
 * handler's thread. Messages can come from a string resource or a literal. Also offers a decimal
 * rounding helper.
 */
package com.zalrator.vocodelibrary.utilities;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Toaster {

    public static final void toast(final Context context,
                                   Handler handler,
                                   final int resourceId,
                                   final int duration) {
        // A null handler means the toast is silently dropped.
        if (handler != null) {
            Runnable toastRunnable = new Runnable() {
                @Override
                public void run() {
                    // The resource text is looked up when the runnable runs, not at call time.
                    Toast.makeText(context, context.getText(resourceId), duration).show();
                }
            };
            
            handler.post(toastRunnable);
        }
    }

    public static final void toast(final Context context,
                                   Handler handler,
                                   final String message,
                                   final int duration) {
        if (handler != null) {
            Runnable toastRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            };

            handler.post(toastRunnable);
        }
    }

    /**
     * Rounds to the given number of decimal places, e.g. round(0.7512, 3) gives 0.751.
     */
    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        // Math.round gives a long, which the division turns back into a double; for round(0.7512,
        // 3), scale is 1000, 751.2 rounds to 751, and 751 / 1000.0 gives 0.751.
        return Math.round(value * scale) / scale;
    }
}
