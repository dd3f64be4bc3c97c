// Stands in for com.google.android.gms:play-services-vision Barcode (not served here): a detected code
// and the text it encodes.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
