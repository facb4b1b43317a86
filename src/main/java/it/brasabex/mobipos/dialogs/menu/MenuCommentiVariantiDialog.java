/*
 * Builds or edits a restaurant menu order as a group of MovimentoRisto rows: a header row of type
 * ME carrying the menu price, component rows of type MR at zero price, and comment (C) or variant
 * (V) rows attached to either. Rows live in listMoviment under a local key, 0 for the header and
 * 1..n for components, while longs holds the keys that are still included, in display order.
 * getMovimenti joins the two into the list that the adapter shows and the confirm button saves.
 * reWrite builds the groups from a product and its items for a new menu, and editWrite rebuilds
 * them from the stored rows of an existing one. Popups on each row delete rows or add comments and
 * variants, then the list is rebuilt, and on confirm writeMovimenti inserts the rows and ties them
 * to the header's database id.
 */
package it.brasabex.mobipos.dialogs.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.RowRistoCustomAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CommentiDialog;
import it.brasabex.mobipos.dialogs.VariantiIngredientiDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.models.Commento;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

import java.util.ArrayList;

/**
 * Dialog over a single menu: in insert mode prodotto is set and itemMenuCovert lists the menu's
 * items, and in edit mode prodotto is null and menuEdit is the stored header row. onCreate picks
 * the mode by whether prodotto is null.
 */
public class MenuCommentiVariantiDialog extends BasicDialog {

    private TextView txtTitle;
    private TextView txtMessage;
    private ImageButton btClose;
    private ImageButton btConferma;
    private RecyclerView listView;

    private final DBHandler dbHandler;
    private final ArrayList<Prodotto> itemMenuCovert;
    private final Tavolo tavolo;
    private final Cassiere cassiere;
    private final int nTurno;
    private final Prodotto prodotto;
    private final double qty;
    private final double price;
    private final Listino listino;
    /**
     * Keys of listMoviment in display order. Removing a key hides its whole group without touching
     * the map, and a disabled item keeps its key here with no entry in the map.
     */
    private final ArrayList<Long> longs;
    private final MovimentoRisto menuEdit;
    private final PuntoCassa pc;
    /**
     * Stored id of menuEdit, taken before editWrite resets that row's id to 0 so that
     * writeMovimenti can restore it; 0 in insert mode.
     */
    private final long oldMenuid;
    /**
     * Groups of rows by local key: each list starts with its ME or MR row, followed by the C and V
     * rows added to it.
     */
    private LongSparseArray<ArrayList<MovimentoRisto>> listMoviment;
    private QuickAction quickActionRiga;
    private QuickAction quickActionComVar;
    private QuickAction quickActionMenu;
    private RowRistoCustomAdapter rowRistoCustomAdapter;
    /**
     * Header row used in the last save, returned by getMenu; stays null until confirm.
     */
    private MovimentoRisto movMenu;

    public MenuCommentiVariantiDialog(Context context, Cassiere cassiere, MovimentoRisto menuEdit, Tavolo tavolo) {
        // Edit entry point: price, turn and qty come from the stored menu row, and the main
        // constructor looks up the listino from that row's idListino.
        this(context, cassiere, null, new ArrayList<>(), menuEdit, menuEdit.getPrezzo(), tavolo, menuEdit.getnTurno(), null, menuEdit.getQty());
    }

    public MenuCommentiVariantiDialog(Context context, Cassiere cassiere, Prodotto prodotto, ArrayList<Prodotto> itemMenuCovert, double price, Tavolo tavolo, int nTurno, Listino listino, double qty) {
        this(context, cassiere, prodotto, itemMenuCovert, null, price, tavolo, nTurno, listino, qty);
    }

    public MenuCommentiVariantiDialog(Context context, Cassiere cassiere, Prodotto prodotto, ArrayList<Prodotto> itemMenuCovert, MovimentoRisto menuEdit, double price, Tavolo tavolo, int nTurno, Listino listino, double qty) {
        super(context);
        this.dbHandler =  DBHandler.getInstance(context);
        this.itemMenuCovert = itemMenuCovert;
        this.tavolo = tavolo;
        this.cassiere = cassiere;
        this.nTurno = nTurno;
        this.prodotto = prodotto;
        this.qty = qty;
        this.price = price;
        // An explicit listino wins. Only in edit mode without one is it loaded from the row's
        // idListino, and it may still be null, in which case getIdListino yields 0.
        this.listino = listino == null && menuEdit != null ? dbHandler.getListinoById(menuEdit.getIdListino()) : listino;
        this.longs = new ArrayList<>();
        this.menuEdit = menuEdit;
        this.pc = MobiPOSApplication.getPc(context);
        this.oldMenuid = (menuEdit != null ? menuEdit.getId() : 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_basic_list);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        txtMessage.setVisibility(View.GONE);
        btConferma.setVisibility(View.VISIBLE);
        // prodotto is null only through the edit constructor, so this branch picks insert or edit;
        // in edit mode menuEdit must be non-null.
        if (prodotto != null) {
            txtTitle.setText("Inserisci Menu : " + prodotto.getDescrizione());
            listMoviment = reWrite(prodotto, tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
        } else {
            txtTitle.setText("Modifica Menu : " + menuEdit.getDescrizioneProdotto());
            listMoviment = editWrite();
        }
        // Shared by both buttons: confirm first saves the joined rows of every included group,
        // then either button closes the dialog. Close discards all changes, since nothing is
        // written before confirm.
        View.OnClickListener listener = view -> {
            if (view.getId() == R.id.btConferma) {
                writeMovimenti(getMovimenti(listMoviment));
            }
            this.dismiss();
        };
        btConferma.setOnClickListener(listener);
        btClose.setOnClickListener(listener);
        // setLista runs before updateLista so the RecyclerView already has its layout manager when
        // the adapter is attached.
        createQuickAction();
        setLista();
        updateLista();
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);
        btClose = findViewById(R.id.btClose);
        btConferma = findViewById(R.id.btConferma);
        listView = findViewById(R.id.listView);
    }

    /**
     * Builds three popups that share the same action items. MR rows get delete, comment and
     * variants; the ME header gets only comment and variants, so it can't be removed; C and V rows
     * get only delete. The ids 7, 3 and 1 are what the shared listener switches on.
     */
    private void createQuickAction() {
        ActionItem nextItem = new ActionItem(7, getString(R.string.delete), getResources().getDrawable(R.drawable.ic_delete, getTheme()));
        ActionItem commento = new ActionItem(3, getString(R.string.commento), getResources().getDrawable(R.drawable.ic_commento, getTheme()));
        ActionItem varianti = new ActionItem(1, getString(R.string.varianteIngredienti), getResources().getDrawable(R.drawable.ic_variante, getTheme()));
        quickActionRiga = new QuickAction(getMContext(), 0);
        quickActionComVar = new QuickAction(getMContext(), 0);
        quickActionMenu = new QuickAction(getMContext(), 0);
        quickActionRiga.addActionItem(nextItem);
        quickActionRiga.addActionItem(commento);
        quickActionRiga.addActionItem(varianti);
        quickActionMenu.addActionItem(commento);
        quickActionMenu.addActionItem(varianti);
        quickActionComVar.addActionItem(nextItem);
        QuickAction.OnActionItemClickListener onActionItemClickListener = (quickAction, pos, actionId) -> {
            // The row the popup was opened for, stored by the click handler in updateLista.
            MovimentoRisto mov = (MovimentoRisto) quickAction.getCustomData();
            switch (actionId) {
                case 7:
                    ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.secureDeleteRow);
                    confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                        // Deleting a component drops its key from longs, which hides the row
                        // together with its comments and variants. The group stays in the map but
                        // is no longer shown or saved.
                        if (mov.getTipo().equals("MR")) {
                            // When the point of sale asks for it, the removal is recorded as a
                            // comment row. The row is built from the header (first row of key 0)
                            // and appended to the header's group.
                            if (pc.isTrasformaEliminaRigoCommento()) {
                                listMoviment.get(0L).add(commentoToMovimento(new Commento(0, getString(R.string.withoutRow) + mov.getDescrizioneProdotto(), false), listMoviment.get(0L).get(0)));
                            }
                            // Long.valueOf makes this remove the matching key object rather than
                            // treat the id as an index into the list.
                            longs.remove(Long.valueOf(mov.getId()));
                        } else {
                            // Comment and variant rows sit in the group keyed by their
                            // riferimento, so only that row is removed.
                            listMoviment.get(mov.getRiferimento()).remove(mov);
                        }
                        updateLista();
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                    break;
                case 3:
                    // New comment rows are appended to the group keyed by the target row's id,
                    // which equals the key for an MR row and is 0 for the header. The list is
                    // rebuilt only if any were returned.
                    CommentiDialog cd = new CommentiDialog(getMContext(), mov, true);
                    cd.setOnDismissListener(dialogInterface -> {
                        ArrayList<MovimentoRisto> list = cd.getCommentiRisto();
                        if (!list.isEmpty()) {
                            listMoviment.get(mov.getId()).addAll(list);
                            updateLista();
                        }
                    });
                    cd.show();
                    break;
                case 1:
                    // As with comments, the selected variants join the group of the row they were
                    // chosen for, and the list is rebuilt only when some were picked.
                    VariantiIngredientiDialog vi = new VariantiIngredientiDialog(getMContext(), mov, cassiere, true);
                    vi.setOnDismissListener(dialogInterface -> {
                        ArrayList<MovimentoRisto> list = vi.getVariantiSelected();
                        if (!list.isEmpty()) {
                            listMoviment.get(mov.getId()).addAll(list);
                            updateLista();
                        }
                    });
                    vi.show();
                    break;
            }
        };
        quickActionRiga.setOnActionItemClickListener(onActionItemClickListener);
        quickActionMenu.setOnActionItemClickListener(onActionItemClickListener);
        quickActionComVar.setOnActionItemClickListener(onActionItemClickListener);
    }

    private void updateLista() {
        // A new adapter is built from the joined groups on every change, so the shown rows always
        // follow the current longs and listMoviment.
        rowRistoCustomAdapter = new RowRistoCustomAdapter(getMContext(), getMovimenti(listMoviment), false, "");
        rowRistoCustomAdapter.setItemClickListner(view -> {
            MovimentoRisto movSelect = rowRistoCustomAdapter.getMovimentoSelect();
            if (movSelect != null) {
                QuickAction qa = null;
                // Chooses the popup by row type; any other type opens nothing.
                switch (movSelect.getTipo()) {
                    case "MR":
                        qa = quickActionRiga;
                        break;
                        case "C":
                        case "V":
                            qa = quickActionComVar;
                            break;
                        case "ME":
                            qa = quickActionMenu;
                            break;
                }
                if(qa != null){
                    // The custom data is set right after show and before any item can be tapped,
                    // so the shared listener reads this row.
                    qa.show(view);
                    qa.setCustomData(movSelect);
                }
            }
        });
        listView.setAdapter(rowRistoCustomAdapter);
    }

    private void setLista() {
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL);
        listView.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
        listView.addItemDecoration(itemDecorator);
        listView.requestFocus();
    }


    /**
     * Price list id for new rows, 0 when no listino is known.
     */
    private int getIdListino() {
        return listino != null ? listino.getId() : 0;
    }

    /**
     * Builds a comment row (type C) from a reference row. It copies product, VAT, colour, table,
     * room, fidelity, account, turn, tare and waiter from mr and keeps mr's riferimento, so the
     * row belongs to the same group. Amounts are 0 and the dates are today.
     */
    private MovimentoRisto commentoToMovimento(Commento com, MovimentoRisto mr) {
        return new MovimentoRisto(
                mr.getIdProdotto(),
                mr.getIdIva(),
                mr.getIdColore(),
                this.getIdListino(),
                cassiere.getId(),
                0,
                mr.getRiferimento(),
                0,
                mr.getIdTavolo(),
                mr.getIdSala(),
                "C",
                com.getDescrizione(),
                com.getDescrizione(),
                "",
                "",
                0,
                0,
                0,
                0,
                0,
                DateController.internToday(),
                DateController.internToday(),
                mr.getFidelity(),
                mr.getnConto(),
                mr.getnTurno(),
                1,
                mr.getTara(),
                0,
                0,
                "",
                0,
                "",
                0,
                0,
                -1,
                false,
                mr.getIdCameriere()
        );
    }

    /**
     * Builds the groups for a new menu from p and itemMenuCovert; with no items it returns an
     * empty map and leaves longs empty, so nothing is shown or saved. The header carries qty,
     * price and qty*price rounded to two decimals, e.g. qty 2 at 12.50 gives 25.00, while each
     * item row repeats qty at zero price.
     */
    private LongSparseArray<ArrayList<MovimentoRisto>> reWrite(Prodotto p, int idTavolo, int idSala, int nConto) {
        ArrayList<MovimentoRisto> single = new ArrayList<>();
        LongSparseArray<ArrayList<MovimentoRisto>> map = new LongSparseArray<>();
        // Products flagged for immediate turn go in turn 0, all others in the dialog's turn.
        int turno = (p.isTurnoImmediato() ? 0 : nTurno);
        if (!itemMenuCovert.isEmpty()) {
            /*SETTO RIGO MENU*/
            single.add(new MovimentoRisto(
                    0,
                    p.getId(),
                    p.getIdIva(),
                    0,
                    this.getIdListino(),
                    cassiere.getId(),
                    0,
                    0,
                    0,
                    idTavolo,
                    idSala,
                    "ME",
                    p.getDescrizione(),
                    p.getDescrizioneScontrino(),
                    "",
                    "",
                    0,
                    qty,
                    price,
                    price,
                    Precision.round(qty * price, 2, 4),
                    DateController.internToday(),
                    DateController.internToday(),
                    "",
                    nConto,
                    turno,
                    1,
                    0,
                    0,
                    0,
                    "",
                    0,
                    "",
                    0,
                    0,
                    -1,
                    false,
                    0
            ));
            // Header under key 0; the int literal widens to the long key.
            map.put(0, single);
            longs.add(0L);
            // i numbers the items from 1 in list order and becomes both the id and the riferimento
            // of each MR row, which is how the comment, variant and delete actions find its group.
            long i = 0;
            /*SETTO I RIGHE ASSOCIATI AL MENU*/
            for (Prodotto prodotto : itemMenuCovert) {
                ArrayList<MovimentoRisto> appoggio = new ArrayList<>();
                // The key is added even for disabled items, which then get no group; getMovimenti
                // skips such keys.
                longs.add(++i);
                if (prodotto.getAbilitato()) {
                    appoggio.add(new MovimentoRisto(
                            i,
                            prodotto.getId(),
                            prodotto.getIdIva(),
                            0,
                            this.getIdListino(),
                            cassiere.getId(),
                            0,
                            i,
                            0,
                            idTavolo,
                            idSala,
                            "MR",
                            prodotto.getDescrizione(),
                            prodotto.getDescrizioneScontrino(),
                            "",
                            "",
                            0,
                            qty,
                            0,
                            0,
                            0,
                            DateController.internToday(),
                            DateController.internToday(),
                            "",
                            nConto,
                            turno,
                            1,
                            0,
                            0,
                            0,
                            "",
                            0,
                            "",
                            0,
                            0,
                            -1,
                            false,
                            0
                    ));
                    map.put(i, appoggio);
                }
            }
        }
        return map;
    }

    /**
     * Rebuilds the groups from the rows stored under menuEdit's id. Each sale row opens a new key
     * i; any other row joins the group of the last sale row, or the header's group if it comes
     * before any sale row, so the stored order must keep comments after their row. Example: rows
     * [sale A, comment, sale B] give key 1 = [A, comment] and key 2 = [B]. With no stored rows the
     * map and longs stay empty.
     */
    private LongSparseArray<ArrayList<MovimentoRisto>> editWrite() {
        ArrayList<MovimentoRisto> single = new ArrayList<>();
        LongSparseArray<ArrayList<MovimentoRisto>> map = new LongSparseArray<>();
        ArrayList<MovimentoRisto> listRighi = dbHandler.getMovimentiRistoByRiferimento(menuEdit.getId());
        if (!listRighi.isEmpty()) {
            // The stored id is already kept in oldMenuid, so the header can take key 0 here.
            menuEdit.setId(0);
            menuEdit.setRiferimento(0);
            single.add(menuEdit);
            map.put(0L, single);
            longs.add(0L);
            long i = 0;
            for (MovimentoRisto movimento : listRighi) {
                ArrayList<MovimentoRisto> list = new ArrayList<>();
                if (movimento.isRowVendita()) {
                    longs.add(++i);
                    movimento.setId(i);
                    movimento.setRiferimento(i);
                    list.add(movimento);
                    map.put(i, list);
                } else {
                    // Id 0 makes the row insert as new on save, and riferimento ties it to the
                    // current key.
                    movimento.setId(0);
                    movimento.setRiferimento(i);
                    map.get(i).add(movimento);
                }
            }
        }
        return map;
    }

    /**
     * Header row of the last confirmed save, or null before confirm.
     */
    public MovimentoRisto getMenu() {
        return movMenu;
    }

    /**
     * In edit mode the stored id is restored and the header is passed to
     * deleteMovimentiRistoOnlyRiferimento. The header is then dropped from the list, so only the
     * rows under it are reinserted, with the old id as riferimento. In insert mode the first row,
     * the header, is inserted and its returned id becomes the riferimento of every row after it.
     */
    private void writeMovimenti(ArrayList<MovimentoRisto> list) {
        long menuId = 0;
        if (menuEdit != null) {
            menuEdit.setId(oldMenuid);
            movMenu = menuEdit;
            dbHandler.deleteMovimentiRistoOnlyRiferimento(movMenu, "TavoloActivity", cassiere);
            menuId = menuEdit.getId();
            // When not empty, getMovimenti starts with key 0, whose first row is menuEdit, so this
            // drops the menu row and not a child.
            if (!list.isEmpty())
                list.remove(0);
        }
        for (MovimentoRisto movimento : list) {
            // Every row is inserted as new, so its local or stored id is cleared first.
            movimento.setId(0);
            if (menuId == 0) {
                movMenu = movimento;
                menuId = dbHandler.newMovimentoRisto(movimento, true);
                // A result of -1 from the header insert stops the loop, so no rows are written
                // without a header to refer to.
                if (menuId == -1)
                    break;
            } else {
                // Replaces the local group key with the real header id.
                movimento.setRiferimento(menuId);
                dbHandler.newMovimentoRisto(movimento, false);
            }
        }
    }

    /**
     * Joins the groups in the order of longs: the header group first, then each item group still
     * included, each with its main row before its comments and variants.
     */
    private ArrayList<MovimentoRisto> getMovimenti(LongSparseArray<ArrayList<MovimentoRisto>> arrays) {
        ArrayList<MovimentoRisto> movimenti = new ArrayList<>();
        for (Long k : longs) {
            // disabled menu items have a key but no rows
            ArrayList<MovimentoRisto> righe = arrays.get(k);
            if (righe != null) {
                movimenti.addAll(righe);
            }
        }
        return movimenti;
    }

    @Override
    public void show() {
        // Styling is applied before super.show, so the animation, hidden keyboard, full height and
        // transparent background are in place when the dialog appears.
        getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.show();
    }

}
