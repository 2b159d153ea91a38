/*
 * Drops a click that comes 1000 ms or less after the previous one on the uptime clock; only other
 * clicks reach onSingleClick.
 */
package app.collage;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - lastClickTime;
        // Updated even for dropped clicks, so steady taps 800 ms apart let only the first through.
        lastClickTime = currentClickTime;

        // Ignore clicks within 1000 ms of the previous one
        if (elapsedTime <= 1000) {
            return;
        }

        onSingleClick(v);
    }
}
