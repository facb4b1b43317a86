package it.brasabex.mobipos.activities;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import java.util.ArrayList;

/**
 * Activity holding the Venban list, its adapter, swipe-to-refresh layout and the action buttons
 * for a selected record.
 */
public class MovimentiVenbanActivity extends AppCompatActivity {


    private Cassiere cassiere;
    private PuntoVendita pv;
    private PuntoCassa pc;
    private ActivationObject ao;
    private DBHandler dbHandler;
    private boolean dialogFiscalReprint;
    private ModelPrinter printerFattura, printerEcr;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<Venban> venbans;
    private MovimentiVenbansAdapter myCustomAdapter;
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private CreaFatturaDialog creaFatturaDialog;
    private Button visPdf,ristampaScontrino,scontrinoCortesia,scontrinoFiscale,stampaFattura;
    private LinearLayout ll1;
    private boolean usaBilanciaInLocale,isG100;
    private PresentationDisplay presentationDisplay;
    private boolean mFirstLoader=true;

    private Tavolo receivedTavolo;
    private TextView tavoloSala;
    private boolean comeFromTavolo,cassaSpenta,comeFromGestioneSale;


    //Codici azione card operazione su venban
    public static final int RISTAMPA_SCONTRINO=0;
    /**
     * These codes are public compile-time constants, so Java copies their values into any class
     * that uses them; changing one means recompiling those classes too.
     */
    public static final int SCONTRINO_CORTESIA=1;
    public static final int STAMPA_FATTURA=2;
    /**
     * NOP is -1, outside the range of the other codes, so it never matches a real action.
     */
    public static final int NOP=-1;
    /**
     * No code here uses 3, so the values have a gap and don't map one-to-one onto positions.
     */
    public static final int STAMPA_SCONTRINO_FISCALE=4;
    public static final int STAMPA_RESO_FISCALE=5;
    public static final int STAMPA_SCONTRINO_DIGITALE=6;






}
