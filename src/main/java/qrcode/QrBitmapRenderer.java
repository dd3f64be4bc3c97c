/*
 * Scales each QR module to a whole number of pixels and paints black or white pixels into a square
 * ARGB bitmap.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.nayuki.qrcodegen.QrCode;

/**
 * Рисует QR код в квадратную картинку size x size; border - ширина белой рамки в модулях
 */
public class QrBitmapRenderer {

    public static Bitmap toBitmap(QrCode qr, int size, int border) {
        int modules = qr.size + border * 2;
        // Integer division can leave the image smaller than requested. With qr.size 21, border 4
        // and size 300, there are 29 modules of 10 px, so the side is 290. If size is below the
        // module count, the image grows instead.
        int moduleSize = Math.max(1, size / modules);
        int side = modules * moduleSize;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Coordinates in the border fall outside the code, and QrCode.getModule reports
                // them as light, which draws the white frame.
                boolean dark = qr.getModule(x / moduleSize - border, y / moduleSize - border);
                pixels[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }
}
