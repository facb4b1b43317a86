package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.configurazione.sala.CFTavolo;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * A table's tile in a room (a RelativeLayout, as the rooms map reads it): its name and covers on the colour of its state (the colours of the
 * legend). Its tag is the table. In the fixed grid it is a square of the given side; in a room
 * with a layout it stands where the table's CFTavolo puts it.
 */
public class TavoloLayout extends RelativeLayout {

    private final TextView txtDescrizione;
    private final TextView txtCoperti;
    private final CFSala cfSala;
    private boolean selected;

    public TavoloLayout(Context context, Tavolo tavolo, int dimTav, boolean avanzaTurnoComanda) {
        this(context, tavolo, null, avanzaTurnoComanda);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimTav, dimTav);
        params.setMargins(4, 4, 4, 4);
        setLayoutParams(params);
    }

    public TavoloLayout(Context context, Tavolo tavolo, CFSala cfSala, boolean avanzaTurnoComanda) {
        super(context);
        this.cfSala = cfSala;
        LinearLayout testi = new LinearLayout(context);
        testi.setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        txtDescrizione = new TextView(context);
        txtDescrizione.setTextColor(Color.WHITE);
        txtDescrizione.setGravity(Gravity.CENTER);
        txtCoperti = new TextView(context);
        txtCoperti.setTextColor(Color.WHITE);
        txtCoperti.setGravity(Gravity.CENTER);
        testi.addView(txtDescrizione);
        testi.addView(txtCoperti);
        addView(testi);
        setTag(tavolo);
        updateContent();
    }

    /**
     * Shows the table held in the tag again (name, covers, state, and place in a layout).
     */
    public void updateContent() {
        Tavolo tavolo = (Tavolo) getTag();
        txtDescrizione.setText(tavolo.getDescrizioneConto());
        ContoTavolo conto = tavolo.getContoSelected();
        txtCoperti.setText(conto.getCoperti() > 0 ? String.valueOf(conto.getCoperti()) : "");
        CFTavolo cf = tavolo.getCfTavolo();
        if (cfSala != null && cf != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cf.getDimX(), cf.getDimY());
            params.leftMargin = cf.getPosX();
            params.topMargin = cf.getPosY();
            setLayoutParams(params);
        }
        paint();
    }

    /**
     * A selected tile gets a dark border.
     */
    public void selectedTavolo(boolean selected) {
        this.selected = selected;
        paint();
    }

    /** True when one of the table's bills holds a booking. */
    public boolean havePrenotazione() {
        for (ContoTavolo conto : ((Tavolo) getTag()).getConti())
            if (conto.getIdBooking() > 0)
                return true;
        return false;
    }

    private void paint() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(translateTableStatusColor(((Tavolo) getTag()).getStato()), null));
        background.setCornerRadius(8);
        if (selected)
            background.setStroke(6, Color.BLACK);
        setBackground(background);
    }

    /**
     * Colour resource of a table state: 0 libero, 1 occupato, 2 preconto, 3 in conto, 6 uscita,
     * 7 da confermare.
     */
    public static int translateTableStatusColor(int stato) {
        switch (stato) {
            case 1:
                return R.color.tavoccupato;
            case 2:
                return R.color.tavpreconto;
            case 3:
                return R.color.tavinconto;
            case 6:
                return R.color.tavuscita;
            case 7:
                return R.color.tavconfermare;
            default:
                return R.color.tavlibero;
        }
    }

    /**
     * Colour of a table state, the same values as the colours of translateTableStatusColor.
     */
    public static int translateTableStatus(int stato) {
        switch (stato) {
            case 1:
                return 0xFFEF5350;
            case 2:
                return 0xFFAB47BC;
            case 3:
                return 0xFF8D6E63;
            case 6:
                return 0xFF42A5F5;
            case 7:
                return 0xFFFFCA28;
            default:
                return 0xFF66BB6A;
        }
    }
}
