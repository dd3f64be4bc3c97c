/*
 * Shows a full-screen camera preview and finishes as soon as the Mobile Vision barcode detector
 * reports any barcode, returning its raw value in the "data" extra with RESULT_OK. setUpScanner
 * builds the view tree, the detector and the CameraSource, and it wires two callbacks. The surface
 * callback starts the camera once a drawing surface exists, or asks for CAMERA permission instead.
 * The detector's processor hands the first detected value to finishWithResult. onPause releases
 * the camera source, and onResume runs setUpScanner again, so each resume works with newly built
 * objects.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class QRScannerActivity extends ComponentActivity {
    private BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    private ToneGenerator beepTone;
    private PreviewView previewView;

    private void setUpScanner() {

        // 100 is the top of ToneGenerator's 0–100 volume range; the tone is only played in
        // finishWithResult.
        beepTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

        previewView = new PreviewView(this);
        previewView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The PreviewView serves only as a full-screen container; CameraSource draws frames into
        // surfaceView's holder.
        previewView.addView(surfaceView);

        setContentView(previewView);

        // ALL_FORMATS means that a barcode of any supported type, not only a QR code, ends the
        // scan.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // 1920x1080 is only a request; CameraSource picks the closest preview size the camera
        // supports.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                try {
                    // The camera is started only if CAMERA permission is already granted;
                    // otherwise a permission request with code 201 is shown in its place.
                    if (ContextCompat.checkSelfPermission(QRScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(QRScannerActivity.this, new
                                String[]{Manifest.permission.CAMERA}, 201);
                    }
                    // The hint is reached in both branches, but it is skipped if
                    // cameraSource.start throws, because the catch below takes over.
                    Toast.makeText(QRScannerActivity.this, R.string.qrcode_hint, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                // Stops the preview when the surface goes away, for example when the activity
                // leaves the screen.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames with no detections are ignored; when one frame holds several barcodes,
                // only the first (valueAt(0)) is returned.
                if (barcodes.size() != 0) {
                    finishWithResult(barcodes.valueAt(0).rawValue);
                }
            }
        });

    }

    public void finishWithResult(String data) {

        AppLog.logDebug("skat", data);

        // A 150 ms pip confirms the read before the activity closes.
        beepTone.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

        Intent intent = new Intent();
        intent.putExtra("data", data);
        // The result is set before finish so that the launcher callback in PreferencesFragment
        // receives RESULT_OK together with the "data" extra.
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpScanner();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // release stops the camera and frees the camera and detector resources, which is why
        // onResume builds the scanner again.
        cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch, this runs right after the setup that onCreate has already done.
        setUpScanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
