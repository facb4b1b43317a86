/*
 * Defines the actions a cashier can apply to one MovimentoRisto row and decides which of them to
 * offer. getFunctionsBy reads the row's type, its printed flag, the cashier's permission flags
 * and, through DBHandler, the product and the list of turns, and builds an ordered list.
 * createQuickActionBy turns that list into a popup menu, and canUseFunction rebuilds it to check
 * one action. Each constant carries an id, a label, a string resource, an icon and a flag; the id
 * maps a chosen entry back through getFunctionBy.
 */
package it.brasabex.mobipos.evalue;

import android.content.Context;

import androidx.core.content.ContextCompat;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;

import java.util.ArrayList;

/**
 * Action ids run 0 to 14 and equal each ordinal, but lookups compare actionId, so the ids are what
 * must stay unique.
 */
public enum RowFunction {
    //id, nome, res_id, icon, isRisto
    NONE(0, "Nessuno", R.string.nessuno, R.drawable.ic_annulla_op, false),
    QTY_L(1, "Qtà - ", R.string.qta, R.drawable.ic_removeone, false),
    QTY_P(2, "Qtà + ", R.string.qta, R.drawable.ic_addone, false),
    EDIT(3, "Modifica", R.string.edit, R.drawable.ic_edit, false),
    DELETE(4, "Elimina", R.string.delete, R.drawable.ic_delete, false),
    DISCOUNT(5, "Sconto", R.string.scontoPercLabel, R.drawable.ic_discount, false),
    TURNO_L(6, "Turno -", R.string.turno, R.drawable.ic_turno_dec, true),
    TURNO_P(7, "Turno+", R.string.turno, R.drawable.ic_turno_inc, true),
    MOVE_TURNO(8, "Sposta Turno", R.string.moveTurno, R.drawable.ic_turnox, true),
    CUT(9, "Taglia", R.string.cut, R.drawable.ic_forbici, true),
    PASTE(10, "Incolla", R.string.paste, R.drawable.ic_penello, true),
    TRANSMIT(11, "Trasmetti", R.string.transmit, R.drawable.ic_menu_sync, true),
    VARIANT(12, "Variante", R.string.variante, R.drawable.ic_variante, true),
    COMMENT(13, "Commento", R.string.commento, R.drawable.ic_commento, true),
    CONTO(14, "Conto", R.string.cc, R.drawable.ic_t, false);

    /**
     * Key given to ActionItem and matched in getFunctionBy and canUseFunction.
     */
    private final int actionId;
    private final int icon;
    /**
     * Hard-coded label; getActionItem shows the localized resText instead.
     */
    private final String name;
    private final int resText;
    private final boolean isRisto;


    RowFunction(int actionId, String name, int resText, int icon, boolean isRisto) {
        this.actionId = actionId;
        this.icon = icon;
        this.name = name;
        this.resText = resText;
        this.isRisto = isRisto;
    }

    /**
     * Builds a menu entry from the localized resText string and the icon drawable, so context must
     * resolve both resources.
     */
    public ActionItem getActionItem(Context context) {
        return new ActionItem(actionId, context.getString(resText), ContextCompat.getDrawable(context, icon));
    }

    public int getActionId() {
        return actionId;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public boolean isRisto() {
        return isRisto;
    }

    /**
     * Unknown ids fall back to NONE, so callers always get a constant, never null.
     */
    public static RowFunction getFunctionBy(int actionId) {
        for (RowFunction rowFunction : RowFunction.values()) {
            if (rowFunction.getActionId() == actionId)
                return rowFunction;
        }
        return RowFunction.NONE;
    }

    /**
     * Returns an empty list when mRisto is null; otherwise cl must be non-null, and adp is read
     * only when the CUT/PASTE check is reached. The list order becomes the popup order.
     * mandanteture turns on the printed-state checks and the turn and transmit actions.
     */
    public static ArrayList<RowFunction> getFunctionsBy(Context context, RowRistoCustomAdapter adp, MovimentoRisto mRisto, Cassiere cl, boolean mandanteture) {
        ArrayList<RowFunction> functions = new ArrayList<>();
        if (mRisto != null) {
            // Computed first but applied after the switch, so CONTO is appended only for types
            // that break out (P, PR, VE, O, ME and unmatched types); types that return early never
            // get it.
            boolean showContoFunction = (mRisto.getIdTavolo() == 0 || mRisto.getIdSala() == 0);
            DBHandler db = DBHandler.getInstance(context);
            // prd may be null: EDIT for P/PR/VE needs a product not sold by weight, while for ME a
            // missing product still allows the quantity actions.
            Prodotto prd = db.getProductById(mRisto.getIdProdotto(), 0, mRisto.getIdListino());
            switch (mRisto.getTipo()) {
                case "P":
                case "PR":
                case "VE":
                    // Quantity and edit actions are offered unless the row is printed in
                    // mandanteture mode and the cashier lacks isEditMovTrasmesso. Example:
                    // mandanteture true, printed true, isEditMovTrasmesso false adds none of
                    // QTY_L, QTY_P or EDIT.
                    if (!mandanteture || !mRisto.getStampato() || cl.isEditMovTrasmesso()) {
                        if (cl.getDecrementaQty()) {
                            functions.add(QTY_L);
                        }
                        if (cl.getIncrementaQty()) {
                            functions.add(QTY_P);
                        }
                        if (cl.getEditRigo() && prd != null && !prd.getaPeso()) {
                            functions.add(EDIT);
                        }
                    }
                    // Variants, comments, turn actions and TRANSMIT apply only to unprinted rows
                    // in mandanteture mode.
                    if (mandanteture) {
                        if (!mRisto.getStampato()) {
                            if (cl.getAddVariante() || cl.getAddIngrediente()) {
                                functions.add(VARIANT);
                            }
                            if (cl.getAddCommento()) {
                                functions.add(COMMENT);
                            }
                            if (cl.getGestioneTurni()) {
                                functions.add(TURNO_L);
                                functions.add(TURNO_P);
                                functions.add(MOVE_TURNO);
                                // CUT needs more than one turn for this table, hall and bill
                                // number; PASTE also needs adp.getSelectedCopy() to be 0 or above.
                                if (db.getTurniByTavoloAndSala(mRisto.getIdTavolo(), mRisto.getIdSala(), mRisto.getnConto(), false).size() > 1) {
                                    functions.add(CUT);
                                    if (adp.getSelectedCopy() >= 0)
                                        functions.add(PASTE);
                                }
                            }
                            functions.add(TRANSMIT);
                        }
                    }
                    // Discount is offered whatever the printed state.
                    if (cl.getScontoRigo()) {
                        functions.add(DISCOUNT);
                    }
                    if (cl.getDeleteRigo()) {
                        // Same printed rule as editing, but the override flag here is
                        // getEliminaMovTrasmesso.
                        if (!mandanteture || !mRisto.getStampato() || cl.getEliminaMovTrasmesso()) {
                            functions.add(DELETE);
                        }
                    }
                    break;
                // O rows ignore printed state and product; only the permission flags matter.
                case "O":
                    if (cl.getDecrementaQty()) {
                        functions.add(QTY_L);
                    }
                    if (cl.getIncrementaQty()) {
                        functions.add(QTY_P);
                    }
                    if (cl.getScontoRigo()) {
                        functions.add(DISCOUNT);
                    }
                    if (cl.getEditRigo()) {
                        functions.add(EDIT);
                    }
                    if (cl.getDeleteRigo()) {
                        functions.add(DELETE);
                    }
                    break;
                case "I":
                case "V":
                    if (cl.getEditRigo()) {
                        if (mRisto.getFrazioneMix().isEmpty())
                            functions.add(EDIT);
                    }
                    if (cl.getDeleteRigo() && (!mRisto.getStampato() || cl.getEliminaMovTrasmesso()) && mRisto.getFrazioneMix().isEmpty()) {
                        functions.add(DELETE);
                    }
                    return functions;
                case "C":
                    if (cl.getDeleteRigo() && (!mRisto.getStampato() || cl.getEliminaMovTrasmesso()) && mRisto.getFrazioneMix().isEmpty()) {
                        functions.add(DELETE);
                    }
                    return functions;
                case "SRV":
                    if (cl.getEditRigo()) {
                        functions.add(EDIT);
                    }
                    if (cl.getDeleteRigo()) {
                        functions.add(DELETE);
                    }
                    return functions;
                case "ME":
                    // Printed state comes from a database check rather than getStampato, and is
                    // always false outside mandanteture mode.
                    boolean isPrinted = mandanteture && db.checkMovimentoRistoIsStampato(mRisto);
                    if (!isPrinted || cl.isEditMovTrasmesso()) {
                        // Menu type 3 disables the quantity actions; a null product still allows
                        // them.
                        if (prd == null || prd.getMenu().getTipoMenu() != 3) {
                            if (cl.getDecrementaQty()) {
                                functions.add(QTY_L);
                            }
                            if (cl.getIncrementaQty()) {
                                functions.add(QTY_P);
                            }
                        }
                    }
                    if (!isPrinted) {
                        if (cl.getAddCommento() && mandanteture) {
                            functions.add(COMMENT);
                        }
                        // Before printing, EDIT needs a menu type other than 0; after printing,
                        // types 0 and 4 are both excluded.
                        if (cl.getEditRigo() && prd != null && prd.getMenu().getTipoMenu() != 0) {
                            functions.add(EDIT);
                        }
                        // Unlike the P branch, these turn actions do not check getGestioneTurni.
                        if (mandanteture) {
                            functions.add(TURNO_L);
                            functions.add(TURNO_P);
                            functions.add(MOVE_TURNO);
                            if (db.getTurniByTavoloAndSala(mRisto.getIdTavolo(), mRisto.getIdSala(), mRisto.getnConto(), false).size() > 1) {
                                functions.add(CUT);
                                if (adp.getSelectedCopy() >= 0)
                                    functions.add(PASTE);
                            }
                        }
                    } else {
                        if (cl.getEditRigo() && prd != null && prd.getMenu().getTipoMenu() != 0 && prd.getMenu().getTipoMenu() != 4) {
                            functions.add(EDIT);
                        }
                    }
                    if (cl.getDeleteRigo()) {
                        if (!isPrinted || cl.getEliminaMovTrasmesso()) {
                            functions.add(DELETE);
                        }
                    }
                    if (cl.getScontoRigo()) {
                        functions.add(DISCOUNT);
                    }
                    // TRANSMIT needs a mix or explosion row in mandanteture mode and ignores
                    // printed state.
                    if (mandanteture) {
                        if (mRisto.isRowMix() || mRisto.isRowEsplosione()) {
                            functions.add(TRANSMIT);
                        }
                    }
                    break;
                case "AC":
                case "GC":
                case "MG":
                case "MN":
                case "PC":
                case "SC":
                case "SCC":
                    if (cl.getDeleteRigo()) {
                        functions.add(DELETE);
                    }
                    return functions;
                case "MR":
                    // In mandanteture mode a printed MR row gets nothing; otherwise each action
                    // also requires isRowEsplosione.
                    if (!mandanteture || !mRisto.getStampato()) {
                        if (cl.getDeleteRigo() && mRisto.isRowEsplosione()) {
                            functions.add(DELETE);
                        }
                        if (mRisto.isRowEsplosione() && (cl.getAddVariante() || cl.getAddIngrediente()))
                            functions.add(VARIANT);
                        if (mRisto.isRowEsplosione() && cl.getAddCommento()) {
                            functions.add(COMMENT);
                        }
                    }
                    return functions;
                // Unlisted types get only DELETE, plus CONTO below.
                default:
                    if (cl.getDeleteRigo()) {
                        functions.add(DELETE);
                    }
                    break;
            }
            if (showContoFunction && cl.getSpostaConto()) {
                functions.add(CONTO);
            }
        }
        return functions;
    }

    /**
     * Rebuilds the full list, database queries included, and matches on actionId, so the answer
     * agrees with what the popup would show; a null mRisto gives false.
     */
    public static boolean canUseFunction(Context context, RowFunction select, RowRistoCustomAdapter adp, MovimentoRisto mRisto, Cassiere cl, boolean mandanteture) {
        if (mRisto != null) {
            for (RowFunction item : RowFunction.getFunctionsBy(context, adp, mRisto, cl, mandanteture)) {
                if (item.getActionId() == select.getActionId())
                    return true;
            }
        }
        return false;
    }

    public static QuickAction createQuickActionBy(Context context, RowRistoCustomAdapter adp, MovimentoRisto mRisto, Cassiere cl, boolean mandanteture) {
        // Entries are added in list order; a null mRisto or an empty list yields a QuickAction
        // with no items.
        QuickAction actions = new QuickAction(context, 2);
        ArrayList<RowFunction> functions = RowFunction.getFunctionsBy(context, adp, mRisto, cl, mandanteture);
        if (!functions.isEmpty()) {
            for (RowFunction item : functions) {
                actions.addActionItem(item.getActionItem(context));
            }
        }
        return actions;
    }
}
