package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.concurrent.ConcurrentLinkedQueue;

import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.models.ItemMonitorFiscale;

/**
 * The customer displays: the presentation shown on a second screen, the QR code it shows for a
 * payment, and the queue of lines that the sync service writes on the fiscal printer's display.
 */
public class DisplayController {

    private static DisplayController instance;

    private final ConcurrentLinkedQueue<ItemMonitorFiscale> queue = new ConcurrentLinkedQueue<>();
    private volatile Bitmap bitmapQrCode;

    public static synchronized DisplayController getInstance() {
        if (instance == null)
            instance = new DisplayController();
        return instance;
    }

    /**
     * A presentation on the first presentation display of the device, null when it has none.
     */
    public PresentationDisplay getPresentationDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? new PresentationDisplay(context, displays[0]) : null;
    }

    public void writeOnQueues(ItemMonitorFiscale item) {
        queue.add(item);
    }

    /** The oldest line not yet written, null when none waits. */
    public ItemMonitorFiscale writeDequeus() {
        return queue.poll();
    }

    /** The fiscal display is held while a payment's QR code is shown. */
    public boolean isBlocked() {
        return bitmapQrCode != null;
    }

    public Bitmap getBitmapQrCode() {
        return bitmapQrCode;
    }

    public void writeBitmapQrCode(Bitmap bitmap) {
        this.bitmapQrCode = bitmap;
    }

    public void resetBitmapQrCode() {
        this.bitmapQrCode = null;
    }
}
