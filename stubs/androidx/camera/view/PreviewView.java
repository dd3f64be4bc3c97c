// Stands in for androidx.camera:camera-view PreviewView (not served here): a plain FrameLayout that holds
// the scanner's preview surface; there is no camera behind it.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        super(context);
    }
}
