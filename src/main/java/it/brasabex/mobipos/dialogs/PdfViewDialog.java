/*
 * Renders each page of the PDF file with PdfRenderer into a bitmap placed in an ImageView, stacked
 * in the pages layout. The email field starts with the receipt's address. Send checks the typed
 * address, stores it in the receipt object and hands the receipt to MailerController. The result
 * comes back as a message. A rendering error is only logged, so the dialog still opens with
 * whatever pages were added before it.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MailerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.utilslibrary.Utils;

import java.io.File;

/**
 * Shows the PDF of a digital receipt downloaded from the fiscal printer, page by page, and mails it
 * again to the address typed (the receipt's one at first). getItemDigitalVenban() holds the
 * receipt with the address last used.
 */
public class PdfViewDialog extends BasicDialog {
    private final ModelPrinter printerEcr;
    private final File file;
    private final ItemDigitalVenban itemDigitalVenban;
    private LinearLayout pages;
    private EditText email;

    public PdfViewDialog(Context context, ModelPrinter printerEcr, File file, ItemDigitalVenban itemDigitalVenban) {
        super(context);
        this.printerEcr = printerEcr;
        this.file = file;
        this.itemDigitalVenban = itemDigitalVenban;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_pdf_view);
        email.setText(itemDigitalVenban.getEmail());
        // try-with-resources closes the renderer and then the file descriptor, even when a page
        // fails.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next is opened, since PdfRenderer allows only one
                // open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The bitmap is twice the page size in points for a sharper image: an A4 page
                    // of 595×842 gives 1190×1684 pixels, about 8 MB in ARGB_8888.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                    // A new bitmap is transparent and rendering only draws the page content, so it
                    // is filled with white first to keep the page background white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getMContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        } catch (Exception e) {
            // Only the message is logged; pages already added stay shown and the email part still
            // works.
            MainLogger.getInstance(getMContext()).writeLog("PDF VIEW DIALOG - " + e.getMessage());
        }
    }

    @Override
    protected void bindView() {
        pages = findViewById(R.id.llPages);
        email = findViewById(R.id.txtEmail);
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnSendEmail).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // An empty or badly formed address shows a warning and sends nothing.
            if (address.isEmpty() || !Utils.validateEmail(address)) {
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.scDigitaleInvalid);
                return;
            }
            // The address is stored before sending, so getItemDigitalVenban shows it even if the
            // send then fails.
            itemDigitalVenban.setEmail(address);
            MailerController.sendScontrinoDigitale(getMContext(), printerEcr, true, false, itemDigitalVenban,
                    (status, message) -> MessageController.generateMessage(getMContext(), status >= 0 ? DialogType.SUCCESS : DialogType.ERROR, message));
        });
    }

    public ItemDigitalVenban getItemDigitalVenban() {
        return itemDigitalVenban;
    }
}
