// Stands in for com.google.android.gms:play-services-vision CameraSource (not served here). There is no
// camera: a started source waits for what "comes into view", which its caller delivers with
// CameraSource.deliverDetection(text) (e.g. a test showing a QR code that encodes text); the text is handed
// to the source's detector as one detected barcode, as the real source does with each camera frame.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;

public class CameraSource {
    private static CameraSource running;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (CameraSource.class) {
            running = this;
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /**
     * A code encoding {@code rawValue} comes into view of the started camera source.
     * Returns false when no camera source is running.
     */
    @SuppressWarnings("unchecked")
    public static boolean deliverDetection(String rawValue) {
        CameraSource source;
        synchronized (CameraSource.class) {
            source = running;
        }
        if (source == null) {
            return false;
        }
        SparseArray<Barcode> items = new SparseArray<>();
        items.append(0, new Barcode(rawValue));
        ((Detector<Barcode>) source.detector).receiveDetections(items);
        return true;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
