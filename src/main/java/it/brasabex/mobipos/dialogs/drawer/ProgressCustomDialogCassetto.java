/*
 * Shows a non-cancellable progress dialog for a cash drawer payment, with an optional title, an
 * optional message and up to two action buttons whose text and handlers can be set before or after
 * the views exist. When there is an amount to pay, or it was opened from the subtotal, it uses a
 * layout with inserted, total and change labels; otherwise it uses a plain message layout. Callers
 * push the running amounts from two devices through updateTotaleBanconote and updateTotaleMonete,
 * which recompute the inserted total and the change. show and dismiss register and clear the
 * dialog in a hosting TavoloActivity's saveDialog field, and dismiss also drops any pre-bill print
 * item.
 */
package it.brasabex.mobipos.dialogs.drawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.utilslibrary.Utils;

public class ProgressCustomDialogCassetto extends CustomProgressDialog implements IDialog {

    private TextView title;
    private TextView message;
    private TextView labelImportoInserito;
    private TextView labelImportoTotale;
    private TextView labelImportoResto;
    private Button btOperation1;
    private Button btOperation2;
    /**
     * The texts and handlers below are kept so that onCreate can apply them to views that do not
     * exist yet when the setters are called before the dialog is shown.
     */
    private String messageMsg;
    private String titleMsg;
    private String messageOperation1;
    private String messageOperation2;
    private View.OnClickListener handlerOperation1;
    private View.OnClickListener handlerOperation2;
    /**
     * Holds only the sum of the two device amounts; importInserted, which comes from outside, is
     * added on top whenever the labels and the change are computed.
     */
    private double totalAmountInserted;
    private final Context mContext;
    /**
     * Final, so the total label and the base of the change never move after construction; a
     * non-zero value selects the change layout in onCreate.
     */
    private final double importToPaid;
    private double importInserted;
    private final boolean openedFromSubtotale;
    /**
     * Running amount from the notes device, set by updateTotaleBanconote; each call replaces the
     * value rather than adding to it.
     */
    private double amountInsertedDevice1;
    /**
     * Running amount from the coins device, set by updateTotaleMonete, which also replaces the
     * value on each call.
     */
    private double amountInsertedDevice2;
    private boolean findError;

    /**
     * l'ultimo resto restituito viene salvato
     */
    private double lastResto;

    private int numtransaction;
    private ItemInvoicePrintable itemInvoicePrintable;
    private ItemPrecontoStampa itemPrecontoStampa;
    /**
     * The constructor does not set it, so it starts false; setItemPrecontoStampa keeps it in step
     * with itemPrecontoStampa.
     */
    private boolean isPreconto;

    public ProgressCustomDialogCassetto(@NonNull Context context) {
        // With a zero amount to pay and not opened from the subtotal, onCreate picks the plain
        // message layout.
        this(context,0,0,false);
    }

    public ProgressCustomDialogCassetto(@NonNull Context context, double importToPaid, double importInserted, boolean openedFromSubtotale) {
        super(context);
        this.mContext = context;
        this.messageMsg = "";
        this.titleMsg = "";
        this.messageOperation1 = "";
        this.messageOperation2 = "";
        this.handlerOperation1 = null;
        this.handlerOperation2 = null;
        this.totalAmountInserted = 0;
        this.importToPaid = importToPaid;
        this.openedFromSubtotale = openedFromSubtotale;
        this.importInserted = importInserted;
        this.amountInsertedDevice1 = 0;
        this.amountInsertedDevice2 = 0;
        this.findError = false;
        this.lastResto = 0;
        // The transaction counter starts at 1 and changes only through setNumtransaction.
        this.numtransaction = 1;
        this.itemInvoicePrintable = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The change layout is also used with zero to pay when the dialog was opened from the
        // subtotal. In that layout the message view is never looked up, so message stays null and
        // setMessage only stores the text.
        if(importToPaid != 0 || openedFromSubtotale) {
            setContentView(R.layout.dialog_progress_cassetto_change);
            labelImportoInserito = findViewById(R.id.labelImportoInserito);
            labelImportoTotale = findViewById(R.id.labelImportoTotale);
            labelImportoResto = findViewById(R.id.labelImportoResto);
            labelImportoInserito.setText(Utils.decimalFormat(0));
            labelImportoTotale.setText(Utils.decimalFormat(importToPaid));
            // The change starts negative because nothing has been inserted yet: a total of 12
            // shows -12.
            labelImportoResto.setText(Utils.decimalFormat(-importToPaid));
        } else if(importToPaid == 0){
            setContentView(R.layout.dialog_progress_cassetto);
            message = findViewById(R.id.txtMessageProgress);
            // A message set before show is applied here; with no message the view is hidden.
            if (!this.messageMsg.isEmpty())
            {
                message.setText(this.messageMsg);
            }
            else
                message.setVisibility(View.GONE);
        }

        // non faccio chiudere la finestra
        setCancelable(false);

        // These views are looked up after either layout is set, so both layouts must define them.
        title = (TextView) findViewById(R.id.txtTitleProgress);
        btOperation1 = (Button) findViewById(R.id.btOperation1);
        btOperation2 = (Button) findViewById(R.id.btOperation2);
        // Buttons start hidden and are shown only when a handler has been stored, so a text paired
        // with a null handler never appears.
        btOperation1.setVisibility(View.GONE);
        btOperation2.setVisibility(View.GONE);
        if (!this.titleMsg.isEmpty())
        {
            title.setText(this.titleMsg);
        }
        else title.setVisibility(View.GONE);

        if (this.handlerOperation1 != null)
        {
            btOperation1.setOnClickListener(this.handlerOperation1);
            btOperation1.setText(this.messageOperation1);
            btOperation1.setVisibility(View.VISIBLE);
        }

        if (this.handlerOperation2 != null)
        {
            btOperation2.setOnClickListener(this.handlerOperation2);
            btOperation2.setText(this.messageOperation2);
            btOperation2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // The text is stored even when this is called before onCreate, which then applies it; a
        // null title throws here.
        this.titleMsg = title.toString();
        if (this.title != null)
        {
            this.title.setText(this.titleMsg);
            this.title.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMessage(CharSequence message)
    {
        this.messageMsg = message.toString();
        if (this.message != null)
        {
            this.message.setText(this.messageMsg);
            this.message.setVisibility(View.VISIBLE);
        }
    }

    public String getMessage()
    {
        return messageMsg;
    }

    /**
     * Resolves the string resource through the constructor context and delegates to the String
     * overload.
     */
    public void setBtOperation1(int txtOperation, View.OnClickListener handlerOperation1) { setBtOperation1(mContext.getString(txtOperation), handlerOperation1); }

    public void setBtOperation1(String txtOperation, View.OnClickListener handlerOperation1)
    {
        this.handlerOperation1 = handlerOperation1;
        this.messageOperation1 = txtOperation;
        // Before onCreate the button is null, so only the fields are updated and onCreate shows
        // the button later.
        if (this.btOperation1 != null)
        {
            btOperation1.setOnClickListener(this.handlerOperation1);
            btOperation1.setText(this.messageOperation1);
            btOperation1.setVisibility(View.VISIBLE);
        }
    }

    public void setBtOperation1Invisible() {
        // This has no effect before onCreate, and onCreate shows the button again if a handler is
        // stored.
        if (this.btOperation1 != null) btOperation1.setVisibility(View.GONE);
    }

    public void setBtOperation2(int txtOperation, View.OnClickListener handlerOperation2) { setBtOperation2(mContext.getString(txtOperation), handlerOperation2); }

    public void setBtOperation2(String txtOperation, View.OnClickListener handlerOperation2)
    {
        this.handlerOperation2 = handlerOperation2;
        this.messageOperation2 = txtOperation;
        if (this.btOperation2 != null)
        {
            btOperation2.setOnClickListener(this.handlerOperation2);
            btOperation2.setText(this.messageOperation2);
            btOperation2.setVisibility(View.VISIBLE);
        }
    }

    public void setBtOperation1Enable(boolean enable)
    {
        if(btOperation1 != null) btOperation1.setEnabled(enable);
    }

    public void setBtOperation2Enable(boolean enable)
    {
        if(btOperation2 != null) btOperation2.setEnabled(enable);
    }

    @SuppressLint("SetTextI18n")
    public void updateTotaleInserted() {
        // Worked example: importToPaid 20, importInserted 5, notes 10 and coins 2.5 give a total
        // of 12.5, an inserted label of 17.5 and a change of -2.5.
        totalAmountInserted = amountInsertedDevice1 + amountInsertedDevice2;
        // Only the change layout has these labels; with the plain layout the totals are still
        // computed but nothing is shown.
        if(labelImportoInserito != null) {
            labelImportoInserito.setText(Utils.decimalFormat(importInserted + totalAmountInserted));
            labelImportoResto.setText(Utils.decimalFormat(importInserted + totalAmountInserted - importToPaid));
        }
    }
    public double getRestoCalcolato() {
        // Uses the same formula as the change label, so it matches what the user sees; a negative
        // value means the amount is not yet covered.
        return importInserted + totalAmountInserted - importToPaid;
    }

    public boolean isOpentedFromSubTotale() {
        return openedFromSubtotale;
    }

    public double getTotalAmountInserted() {
        return totalAmountInserted;
    }

    public void updateTotaleMonete(double amount) {
        // Coins go to device 2 and notes go to device 1; the argument is that device's full amount
        // so far.
        this.amountInsertedDevice2 = amount;
        updateTotaleInserted();
    }

    public void updateTotaleBanconote(double amount) {
        this.amountInsertedDevice1 = amount;
        updateTotaleInserted();
    }

    public void setImportInserted(double importInserted){
        // Replaces the outside amount and refreshes the labels at once.
        this.importInserted = importInserted;
        updateTotaleInserted();
    }

    public double getImportToPaid() {
        return importToPaid;
    }

    public double getImportInserted(){
        return this.importInserted;
    }

    @Override
    public void show() {
        super.show();
        // Registering the dialog lets the activity reach the open dialog; other contexts are left
        // untouched.
        if (mContext instanceof TavoloActivity) {
            ((TavoloActivity) mContext).saveDialog = this;
        }
    }

    @Override
    public void dismiss() {
        // Clearing the item also resets isPreconto to false before the dialog closes.
        setItemPrecontoStampa(null);
        // The dialog is unregistered before it closes, so the activity no longer holds it.
        if (mContext instanceof TavoloActivity) {
            ((TavoloActivity) mContext).saveDialog = null;
        }
        super.dismiss();
    }

    public boolean isFindError() {
        return findError;
    }

    public void setFindError(boolean findError) {
        this.findError = findError;
    }

    public double getLastResto() {
        return lastResto;
    }

    public void setLastResto(double lastResto) {
        this.lastResto = lastResto;
    }

    public int getNumtransaction() {
        return numtransaction;
    }

    public void setNumtransaction(int numtransaction) {
        this.numtransaction = numtransaction;
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView().getRootView();
    }

    public void performClickButton1() {
        // Runs button 1's stored listener as if it had been tapped; before onCreate nothing
        // happens.
        if (btOperation1 != null) btOperation1.performClick();
    }

    public ItemInvoicePrintable getItemInvoicePrintable() {
        return itemInvoicePrintable;
    }

    public void setItemInvoicePrintable(ItemInvoicePrintable itemInvoicePrintable) {
        this.itemInvoicePrintable = itemInvoicePrintable;
    }

    public boolean isPreconto() {
        return isPreconto;
    }

    public void setItemPrecontoStampa(ItemPrecontoStampa itemPrecontoStampa) {
        this.itemPrecontoStampa = itemPrecontoStampa;
        // A non-null item marks the dialog as a pre-bill, and null clears the flag.
        this.setPreconto(itemPrecontoStampa != null);
    }

    public void setPreconto(boolean preconto) {
        this.isPreconto = preconto;
    }

    public ItemPrecontoStampa getItemPrecontoStampa() {
        return itemPrecontoStampa;
    }

}
