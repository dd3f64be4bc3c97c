/*
 * Draws a bar chart of GPS satellite signal strength on a dark background: a baseline with
 * quarter-step grid lines, then one bar per satellite whose height is its signal-to-noise ratio on
 * a 0–100 scale, coloured by whether it is used in the fix and labelled with its id. init prepares
 * the paints, reads the location permission once and gets the LocationManager. setSatellites
 * stores the list and requests a redraw, and onDraw skips the bars when GPS is off, no manager
 * exists, permission is missing or the list is empty.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;

public class GpsSignalView extends View {
    /**
     * Read once in init and not refreshed, so a permission granted later does not affect this
     * view.
     */
    boolean                           hasLocationPermission = false;
    LocationManager                   locationManager       = null;
    List<GpsSatellite>                satellites;

    Context context;
    private Paint gridPaint, strokePaint, inUsePaint, notInUsePaint, backgroundPaint;
    private Paint labelPaint, thinGridPaint, outlinePaint;

    public GpsSignalView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public GpsSignalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(final Context context) {
        this.context = context;
        hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        gridPaint = new Paint();
        gridPaint.setColor(0xffdddddd);
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0f);

        thinGridPaint = new Paint(gridPaint);
        thinGridPaint.setStrokeWidth(0.5f);

        inUsePaint = new Paint();
        inUsePaint.setColor(0xff00bb00);
        inUsePaint.setAntiAlias(true);
        inUsePaint.setStyle(Paint.Style.FILL);
        inUsePaint.setStrokeWidth(1.0f);

        notInUsePaint = new Paint(inUsePaint);
        notInUsePaint.setColor(0xffffcc33);

        strokePaint = new Paint(inUsePaint);
        strokePaint.setStyle(Paint.Style.STROKE);

        outlinePaint = new Paint();
        outlinePaint.setColor(0xffffffff);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1.0f);

        labelPaint = new Paint();
        labelPaint.setColor(0xffffffff);
        labelPaint.setTextSize(15f);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff222222);

        // Layout previews have no system services, so the manager stays null there and onDraw
        // stops after the grid.
        if (!isInEditMode()) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int labelOffset = 30;
        int bottomPadding = 10;
        int dataHeight = 100;

        // Pixels per signal unit over the area between the top and the label band; for a height of
        // 240 this gives (240 - 40) / 100 = 2.0, so an SNR of 45 draws a 90 px bar.
        float scaleHeight = (getHeight() - (bottomPadding + labelOffset)) / 100.0f;
        // Bars grow upward from this baseline, and the bottom 30 px hold the id labels.
        float bottom = getHeight() - labelOffset;
        float spacing = 3.0f;

        canvas.drawPaint(backgroundPaint);

        // 기준선을 그린다.
        canvas.drawLine(0, bottom, getWidth(), bottom, gridPaint);

        // 100 퍼센트
        canvas.drawLine(0, bottom - (dataHeight * scaleHeight), getWidth(), bottom - (dataHeight * scaleHeight), thinGridPaint);
        // 50 퍼센트
        canvas.drawLine(0, bottom - (dataHeight * scaleHeight) / 2, getWidth(), bottom - (dataHeight * scaleHeight) / 2, thinGridPaint);

        // 25 퍼센트
        canvas.drawLine(0, bottom - (dataHeight * scaleHeight) / 4, getWidth(), bottom - (dataHeight * scaleHeight) / 4, thinGridPaint);
        // 75 퍼센트
        canvas.drawLine(0, bottom - (dataHeight * scaleHeight) * 3 / 4, getWidth(), bottom - (dataHeight * scaleHeight) * 3 / 4, thinGridPaint);


        // Without a manager or with the GPS provider disabled, only the background and grid are
        // shown.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }

        if (!hasLocationPermission) {
            Toast.makeText(context, R.string.gps_required, Toast.LENGTH_SHORT).show();
            return;
        }


        if (satellites == null || satellites.size() == 0) {
            return;
        }

        int index = 0;
        // Each satellite gets an equal slice rounded down to whole pixels; for a width of 1000 and
        // 7 satellites, floor(142.86) = 142, leaving a 136 px bar after 3 px spacing on each side.
        float sliceWidth = (float)Math.floor((float) getWidth() / satellites.size());
        float satelliteWidth = sliceWidth - spacing*2;
        // The pixels lost to rounding are split evenly on both sides to centre the bars, e.g.
        // (1000 - 7 * 142) / 2 = 3.
        float padding = (getWidth() - satellites.size() * sliceWidth) / 2f;

        for (GpsSatellite satellite : satellites) {
            float left = padding + (index * sliceWidth) + spacing;

            // Green fill for satellites used in the fix, yellow for the others.
            if (satellite.isUsedInFix()) {
                canvas.drawRect(left, bottom - (satellite.getSignalToNoiseRatio() * scaleHeight), left + satelliteWidth, bottom, inUsePaint);
            }
            else {
                canvas.drawRect(left, bottom - (satellite.getSignalToNoiseRatio() * scaleHeight), left + satelliteWidth, bottom, notInUsePaint);
            }

            // White outline drawn over the fill so neighbouring bars stay distinct.
            canvas.drawRect(left, bottom - (satellite.getSignalToNoiseRatio() * scaleHeight), left + satelliteWidth, bottom, outlinePaint);

            // The id is centred under its bar, 15 px below the baseline, inside the label band.
            canvas.drawText(Integer.toString(satellite.getId()), left + satelliteWidth/2f, getHeight() - (labelOffset) + 15, labelPaint);

            index++;
        }
    }

    /**
     * Keeps the given list itself, and postInvalidate lets this be called from a non-UI thread.
     */
    public void setSatellites(List<GpsSatellite> satellites) {
        this.satellites = satellites;
        postInvalidate();
    }
}
