/*
 * Keeps one lazily created instance whose QR size comes from the screen. Callers chain setContent
 * and setScale, then getBitmap encodes the content with high error correction and renders it.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;

import qrcode.QrBitmapRenderer;
import io.nayuki.qrcodegen.QrCode;

public class QrCodeGenerator {
  private static QrCodeGenerator instance;

  private int heightDimension;
  private int widthDimension;

  private String content;
  private int scale;

  private QrCodeGenerator(Context context) {
    // For example, a 1920×1080 screen gives 800 from height and 830 from width, so Math.min picks
    // 800.
    heightDimension = (int) (context.getResources().getDisplayMetrics().heightPixels / 2.4);
    widthDimension = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.3);
    AppLog.logError("Dimension = %s", heightDimension + "");
    AppLog.logError("Dimension = %s", widthDimension + "");
  }

  private Bitmap createBitmap() {
    try {
      return QrBitmapRenderer.toBitmap(
          QrCode.encodeText(content, QrCode.Ecc.HIGH),
          Math.min(heightDimension, widthDimension), scale
      );
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Null content or an encoding or rendering error gives null.
    return null;
  }

  public static QrCodeGenerator getInstance(Context context) {
    // The first caller's context fixes the dimensions, and content and scale are shared by all
    // callers.
    if (instance == null) {
      instance = new QrCodeGenerator(context);
    }
    return instance;
  }

  public Bitmap getBitmap() {
    return createBitmap();
  }

  public QrCodeGenerator setContent(String content) {
    this.content = content;
    return this;
  }

  public QrCodeGenerator setScale(int scale) {
    this.scale = scale;
    return this;
  }

}
