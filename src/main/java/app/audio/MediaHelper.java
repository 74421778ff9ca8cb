/*
 * Static wrappers around two platform calls: creating a MediaRecorder for a context, and applying
 * a SurfaceControl transaction on an attached surface's next draw.
 */
package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class MediaHelper {
    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }

    public static void applyTransaction(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }
}
