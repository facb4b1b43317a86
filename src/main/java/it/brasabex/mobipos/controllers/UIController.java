/*
 * Static UI helpers that share no state. One maps a device status to a color resource, and another
 * shows a dialog for choosing a store and a till from a JSON array, then starts a SigninWorker.
 * One renders a coupon layout offscreen into a bitmap and embeds it in an A5 PDF, and another
 * builds a password-check dialog. One turns a color code into a button background, another renders
 * a QR payment template into a fixed-size bitmap, and the last formats a color as hex without its
 * alpha. The coupon and QR renderers use the same technique: inflate a layout, measure and lay it
 * out by hand, then draw it onto a Canvas backed by a new ARGB_8888 bitmap.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.guielementlibrary.utils.DesignController;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.coupons.IntestazioneConfigurazione;
import it.brasabex.mobipos.workers.SigninWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains only static methods and no fields.
 */
public class UIController {

    /**
     * Returns a color resource id, not a resolved color value. Matching is exact and
     * case-sensitive, so "Paired", "" or any other string falls to DarkRed, and a null status
     * throws NullPointerException from the String switch.
     */
    public static int getSumUpDeviceStatusColor(String status) {
        switch(status){
            case "paired":
                return R.color.Green;
            case "processing":
                return R.color.colorAccent;
            default:
                return R.color.DarkRed;
        }
    }

    /**
     * Each element of array must have "descrizione", "id", "modulo" and a "casse" array whose
     * entries have "id" and "descrizione". A top-level entry without "descrizione" throws
     * JSONException while the first spinner is filled, before the dialog is shown. The parameters
     * after url are passed unchanged to SigninWorker.
     */
    public static void showActivationChoiceShopDialog(final Context context, final JSONArray array, String url, int portPrinter, int maxSchede,
                                                      String feature, int pvDefault, int moduloDefault, int abilitaReso,
                                                      int checkInterval, int schermatoGeneric, int mostraCategoriePadre, int productCols,
                                                      int preconto, String numero, int maxPrint) throws JSONException {
        CustomOperationDialog builder = new CustomOperationDialog(context);
        builder.setTitle(R.string.activation_str36);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView puntoVenditaTxtLb = new TextView(context);
        puntoVenditaTxtLb.setText(R.string.activation_str37);
        final TextView puntoCassaTxtLb = new TextView(context);
        puntoCassaTxtLb.setText(R.string.activation_str38);
        final SpinnerView listPc = new SpinnerView(context);
        final SpinnerView listC = new SpinnerView(context);
        // The same adapter instance is cleared, refilled and set again on listC each time a store
        // is selected.
        final ArrayAdapter<String> listPuntoVenditaAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item); // interno per mettere le casse in base al punto vendita selezionato
        final ArrayAdapter<String> listPuntoVenditaAdapterName = new ArrayAdapter<>(context, R.layout.simple_spinner_item);
        // Positions in listPc equal the indexes in array, and both onItemSelected and the confirm
        // handler rely on this.
        for (int i = 0; i < array.length(); i++)
            listPuntoVenditaAdapterName.add(array.getJSONObject(i).getString("descrizione"));
        listPc.setAdapter(listPuntoVenditaAdapterName);
        listPc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    listPuntoVenditaAdapter.clear();
                    // If the selected store has no valid "casse" array, the error is printed and
                    // the till list stays cleared or partly filled.
                    JSONArray allCash = array.getJSONObject(position).getJSONArray("casse");
                    for (int j = 0; j < allCash.length(); j++) {
                        listPuntoVenditaAdapter.add(allCash.getJSONObject(j).getString("descrizione"));
                    }
                    listC.setAdapter(listPuntoVenditaAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        layout.addView(puntoVenditaTxtLb);
        layout.addView(listPc);
        layout.addView(puntoCassaTxtLb);
        layout.addView(listC);
        builder.setView(layout);
        builder.setPositiveButton(R.string.next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing happens unless both spinners have at least one entry.
                    if(!listC.getAdapter().isEmpty() && !listPc.getAdapter().isEmpty()) {
                        // The store is rebuilt from the selected array entry's id, descrizione and
                        // modulo. The till is then looked up in that same store's "casse" array at
                        // listC's selected position.
                        PuntoVendita pv = new PuntoVendita(array.getJSONObject(listPc.getSelectedItemPosition()).getInt("id"), array.getJSONObject(listPc.getSelectedItemPosition()).getString("descrizione"), array.getJSONObject(listPc.getSelectedItemPosition()).getInt("modulo"));
                        PuntoCassa pc = new PuntoCassa(array.getJSONObject(listPc.getSelectedItemPosition()).getJSONArray("casse").getJSONObject(listC.getSelectedItemPosition()).getInt("id"), pv.getId(), array.getJSONObject(listPc.getSelectedItemPosition()).getJSONArray("casse").getJSONObject(listC.getSelectedItemPosition()).getString("descrizione"));
                        // The worker receives the chosen store id, till id and store module
                        // together with the activation settings given to the dialog.
                        new SigninWorker(context, url, pv.getId(), pc.getId(), pv.getModulo(), portPrinter, maxSchede, feature, pvDefault, moduloDefault, abilitaReso, checkInterval, schermatoGeneric, mostraCategoriePadre, productCols, preconto, numero, maxPrint).execute();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * Returns false only for WriterException, DocumentException, ParseException or IOException.
     * Any other runtime exception, such as a null header row, propagates to the caller. The PDF is
     * written to pathResult, and an existing file there is overwritten.
     */
    public static boolean generateFileCoupon(Context context, CouponRegolaGenerazione coupon, String pathResult) {
        boolean esito = true;
        try {
            ImageView imgQRCode;
            TextView txtUtilizzo;
            TextView txtValidita;
            TextView txtInfoAggiunt1;
            TextView txtInfoAggiunt2;
            TextView txtInfoAggiunt3;
            TextView txtInfoAggiunt4;
            TextView txtInfoAggiunt5;
            TextView v0;
            TextView v1;
            View couponInflate = LayoutInflater.from(context).inflate(R.layout.pdf_coupon_view, null);
            // The coupon is 350dp wide. The text views, separators and QR minimum sizes below are
            // set in dp to fit inside that width.
            couponInflate.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(350f), ViewGroup.LayoutParams.WRAP_CONTENT));

            txtInfoAggiunt1 = (TextView) couponInflate.findViewById(R.id.txtInfoCoupon1);
            txtInfoAggiunt2 = (TextView) couponInflate.findViewById(R.id.txtInfoCoupon2);
            txtInfoAggiunt3 = (TextView) couponInflate.findViewById(R.id.txtInfoCoupon3);
            txtInfoAggiunt4 = (TextView) couponInflate.findViewById(R.id.txtInfoCoupon4);
            txtInfoAggiunt5 = (TextView) couponInflate.findViewById(R.id.txtInfoCoupon5);
            txtUtilizzo = (TextView) couponInflate.findViewById(R.id.txtUtilizzoCoupon);
            txtValidita = (TextView) couponInflate.findViewById(R.id.txtValiditaCoupon);
            imgQRCode = (ImageView) couponInflate.findViewById(R.id.qrCoupon);

            txtInfoAggiunt1.setWidth(Utils.dpToPx(330f));
            txtInfoAggiunt2.setWidth(Utils.dpToPx(330f));
            txtInfoAggiunt3.setWidth(Utils.dpToPx(330f));
            txtInfoAggiunt4.setWidth(Utils.dpToPx(330f));
            txtInfoAggiunt5.setWidth(Utils.dpToPx(330f));
            txtUtilizzo.setWidth(Utils.dpToPx(330f));
            txtValidita.setWidth(Utils.dpToPx(330f));
            imgQRCode.setMinimumWidth(Utils.dpToPx(140f));
            imgQRCode.setMinimumHeight(Utils.dpToPx(140f));

            v0 = (TextView) couponInflate.findViewById(R.id.vCoupon0);
            v1 = (TextView) couponInflate.findViewById(R.id.vCoupon1);
            v0.setWidth(Utils.dpToPx(330f));
            v1.setWidth(Utils.dpToPx(330f));
            v0.setHeight(Utils.dpToPx(2f));
            v1.setHeight(Utils.dpToPx(2f));

            // The five header rows are cleared first, so rows whose configured text is empty
            // render blank instead of showing the layout's own text.
            txtInfoAggiunt1.setText("");
            txtInfoAggiunt2.setText("");
            txtInfoAggiunt3.setText("");
            txtInfoAggiunt4.setText("");
            txtInfoAggiunt5.setText("");

            IntestazioneConfigurazione intestazioneConfigurazione = coupon.getIntestazioneConfigurazione();

            // StringUtils.isEmpty treats both null and "" as empty. Gravity is applied only to
            // rows that receive text.
            if(!StringUtils.isEmpty(intestazioneConfigurazione.getRow1().getText())) {
                txtInfoAggiunt1.setText(intestazioneConfigurazione.getRow1().getText());
                txtInfoAggiunt1.setGravity(intestazioneConfigurazione.getRow1().getGravityByAlign());
            }
            if(!StringUtils.isEmpty(intestazioneConfigurazione.getRow2().getText())) {
                txtInfoAggiunt2.setText(intestazioneConfigurazione.getRow2().getText());
                txtInfoAggiunt2.setGravity(intestazioneConfigurazione.getRow2().getGravityByAlign());
            }
            if(!StringUtils.isEmpty(intestazioneConfigurazione.getRow3().getText())) {
                txtInfoAggiunt3.setText(intestazioneConfigurazione.getRow3().getText());
                txtInfoAggiunt3.setGravity(intestazioneConfigurazione.getRow3().getGravityByAlign());
            }
            if(!StringUtils.isEmpty(intestazioneConfigurazione.getRow4().getText())) {
                txtInfoAggiunt4.setText(intestazioneConfigurazione.getRow4().getText());
                txtInfoAggiunt4.setGravity(intestazioneConfigurazione.getRow4().getGravityByAlign());
            }
            if(!StringUtils.isEmpty(intestazioneConfigurazione.getRow5().getText())) {
                txtInfoAggiunt5.setText(intestazioneConfigurazione.getRow5().getText());
                txtInfoAggiunt5.setGravity(intestazioneConfigurazione.getRow5().getGravityByAlign());
            }

            // Type 2 is shown as a euro amount formatted by Utils.decimalFormat, and any other
            // type as a whole percentage truncated by the int cast. For example, type 1 with value
            // 12.7 gives "Sconto 12 %".
            String utilizzoCoupon = "Sconto " +  ((coupon.getTipo()  == 2) ? Utils.decimalFormat(coupon.getValore()) + " euro" : (int) coupon.getValore() + " %") + "\n";
            // The minimum-spend line is added only for a nonzero amount.
            if (coupon.getSpesaMinimaCoupon() != 0)
                utilizzoCoupon += "Utilizzabile su spesa minima " + Utils.decimalFormat(coupon.getSpesaMinimaCoupon()) + " euro\n";
            if (coupon.isUsaSoloFidelizzati()) {
                utilizzoCoupon += "Utilizzabile solo con Carta Fedelta";
            }

            // Both dates are parsed with the international pattern and reformatted with the
            // current pattern. A date string that does not match throws ParseException, which
            // makes the method return false.
            String validitaCoupon = "Valido dal " + DateController.getInstance(context).getCurrentPatternData().format(DateController.getInternationalPatternData().parse(coupon.getFrom())) + " al " + DateController.getInstance(context).getCurrentPatternData().format(DateController.getInternationalPatternData().parse(coupon.getTo())) + "\n";
            validitaCoupon += "nei punti vendita aderenti.";

            txtUtilizzo.setText(utilizzoCoupon);
            txtValidita.setText(validitaCoupon);
            BarcodeController barcodeController = new BarcodeController(context);
            // The QR encodes the coupon code at 140 by 140 pixels, and a generation failure raises
            // WriterException.
            Bitmap bmQrCode = barcodeController.generateQrCode(coupon.getCodice(), 140, 140);
            imgQRCode.setImageBitmap(bmQrCode);

            Bitmap bm = null;
            // A freshly inflated view that was never attached has a measured height of 0, so it is
            // measured here. The bitmap takes the measured height, while layout uses an 800-pixel
            // height. Anything drawn below the bitmap's height is cut off by the canvas.
            if (couponInflate.getMeasuredHeight() <= 0) {
                couponInflate.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bm = Bitmap.createBitmap(Utils.dpToPx(350f), couponInflate.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                couponInflate.layout(0, 0, Utils.dpToPx(350f), 800);
                couponInflate.draw(canvas);
            } else {
                // For a view that was already measured, its existing bounds are reused and only
                // the bitmap is sized from the measured height.
                bm = Bitmap.createBitmap(Utils.dpToPx(350f), couponInflate.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                couponInflate.layout(couponInflate.getLeft(), couponInflate.getTop(), couponInflate.getRight(), couponInflate.getBottom());
                couponInflate.draw(canvas);
            }

            // create a File object for the output pdf
            File pdfFile = new File(pathResult);

            //create a Document object
            Document document = new Document(PageSize.A5);

            //create PdfWriter instance
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));

            //open the document for writing
            document.open();

            Paragraph paragraph = new Paragraph("", new Font(Font.FontFamily.HELVETICA, 2.0f, Font.NORMAL));
            paragraph.setAlignment(Paragraph.ALIGN_CENTER);
            // A 2pt empty centered paragraph is added to the page before the image.
            document.add(paragraph);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect. The bytes are then
            // handed to iText as an image.
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            Image image = Image.getInstance(bitmapData);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);

            // The PDF on disk is complete only after close.
            document.close();

        } catch (WriterException | DocumentException | ParseException | IOException e) {
            esito = false;
            e.printStackTrace();
        }
        return esito;
    }

    /**
     * Resolves the title string resource and delegates to the String overload.
     */
    public static CustomOperationDialog createCustomPasswordDialog(Context context, int title, String pass, View.OnClickListener listener) {
        return createCustomPasswordDialog(context, context.getString(title), pass, listener);
    }

    /**
     * Returns the dialog without showing it, so the caller must show it. The typed text is trimmed
     * and compared without regard to case, so " abc " matches "ABC". listener runs only on a
     * match; otherwise an info message is shown, and a null pass never matches.
     */
    public static CustomOperationDialog createCustomPasswordDialog(Context context, String title, String pass, View.OnClickListener listener) {
        CustomOperationDialog p = new CustomOperationDialog(context);
        p.setTitle(title);
        p.setMessage(R.string.ma_str42);
        EditText passText = new EditText(context);
        passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        passText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        p.setView(passText);
        p.setPositiveButton(R.string.confirm, (view) -> {
            if (passText.getText().toString().trim().equalsIgnoreCase(pass))
                listener.onClick(view);
            else
                MessageController.generateMessage(context, DialogType.INFO, R.string.ma_str44);
        });
        return p;
    }

    /**
     * A non-empty colorHex is used directly and color is ignored. When colorHex is empty, the
     * single-letter codes map to fixed hex values. "BOOKMARKS" and any unknown code return an
     * untinted selector drawable. A null colorHex throws NullPointerException, and invalid hex
     * makes Color.parseColor throw IllegalArgumentException.
     */
    public static Drawable buttonCategoryByColor(Context context, String color, String colorHex) {
        if (colorHex.isEmpty())
            switch (color) {
                case "G":
                    colorHex = "#3c9f26";
                    break;
                case "B":
                    colorHex = "#2670b5";
                    break;
                case "R":
                    colorHex = "#bf2e25";
                    break;
                case "O":
                    colorHex = "#c7701c";
                    break;
                case "Y":
                    colorHex = "#fddc54";
                    break;
                case "V":
                    colorHex = "#ded5ff";
                    break;
                case "C":
                    colorHex = "#ade1fb";
                    break;
                case "D":
                    colorHex = "#c0c0c0";
                    break;
                case "BOOKMARKS":
                    return context.getResources().getDrawable(R.drawable.selector_prod_book_button, context.getTheme());
                default:
                    return context.getResources().getDrawable(R.drawable.selector_prod_button, context.getTheme());
            }
        int c = Color.parseColor(colorHex);
        Drawable bg = context.getDrawable(R.drawable.cat_vertical_basic);
        bg.setTint(c);

        // LayerDrawable draws layers in array order, so the tinted base drawable is painted over
        // the gradient selector built from the same color.
        LayerDrawable lD = new LayerDrawable(new Drawable[]{DesignController.makeSelectorGradient(c, GradientDrawable.Orientation.BOTTOM_TOP), bg.mutate()});
        return lD;
    }

    /**
     * small selects both the layout and the output size: 800 by 480 pixels when true, 1024 by 768
     * when false. The amount is formatted with Utils.decimalFormat into the price label.
     */
    public static Bitmap generateTemplateSatisPay(Context context, Bitmap qr, double amount, boolean small) {
        final View templateQR = LayoutInflater.from(context).inflate(small ? R.layout.view_qrcode_satispay800 : R.layout.view_qrcode_satispay2600, null);
        ImageView img = templateQR.findViewById(R.id.imgQrCode);
        TextView prezzo = templateQR.findViewById(R.id.labelPrezzo);
        prezzo.setText(Utils.decimalFormat(amount));
        img.setImageDrawable(new BitmapDrawable(qr));
        Bitmap bitmap;
        /*
            Se misuro 0 vuol dire che la view deve ancora essere misurata, in questo caso lo facciamo manualmente
            In altro caso mi limito a riusare la posizione già calcolata della view
         */
        if (templateQR.getMeasuredHeight() <= 0) {
            // Layout is forced to the full bitmap size, so the template fills the bitmap whatever
            // size it measured.
            templateQR.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bitmap = Bitmap.createBitmap(small ? 800 : 1024, small ? 480 : 768, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            templateQR.layout(0, 0, small ? 800 : 1024, small ? 480 : 768);
            templateQR.draw(canvas);
        } else {
            bitmap = Bitmap.createBitmap(small ? 800 : 1024, small ? 480 : 768, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bitmap size is still fixed by small, while the view keeps its earlier bounds.
            templateQR.layout(templateQR.getLeft(), templateQR.getTop(), templateQR.getRight(), templateQR.getBottom());
            templateQR.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Masking keeps the low 24 bits and %06X pads with zeros. For example, 0x80FF8800 becomes
     * "#FF8800" and 0xFF0000FF becomes "#0000FF".
     */
    public static String traduceToBasicHexColor(int color) {
        // ottengo l'hex del colore rimuovendo l'alpha
        return String.format("#%06X", (0xFFFFFF & color));
    }


}
