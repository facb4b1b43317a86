/*
 * Turns text into a QR code bitmap exactly width by height pixels, with dark modules in black and
 * the rest in a chosen colour, white by default.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Codici QR (coupon, Satispay, rilevatore Today) disegnati in una bitmap della misura data.
 */
public class BarcodeController {
    private final Context context;

    public BarcodeController(Context context) {
        this.context = context;
    }

    public Bitmap generateQrCode(String text, int width, int height) throws WriterException {
        return generateQrCode(text, Color.WHITE, width, height);
    }

    /**
     * Moduli neri su sfondo del colore dato.
     */
    public Bitmap generateQrCode(String text, int backgroundColor, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets accented and other non-ASCII text be encoded; the margin keeps a quiet zone
        // one module wide around the code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        // Copies the matrix into a row-major pixel array, where pixel (x, y) sits at y * width +
        // x; for width 200, point (3, 2) is index 403.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : backgroundColor;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
