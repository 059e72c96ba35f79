/*
 * A TextView that shows the speed string given to set and records the display height in pixels
 * when it is built.
 */
package overlay;

import android.content.Context;
import android.widget.TextView;

/**
 * The speed text that MyDataUpdateService lays over the screen below API 23.
 */
public class SpeedOverlayView extends TextView {

    public int screenHeight;

    public SpeedOverlayView(Context context) {
        super(context);
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public void set(String speed) {
        setText(speed);
    }
}
