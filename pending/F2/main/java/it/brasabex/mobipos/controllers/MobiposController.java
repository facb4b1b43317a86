package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Funzioni di servizio condivise da schermate, stampanti e servizi: dispositivo (WyCash, Axon),
 * codici segreti, raggruppamento delle righe di vendita, codici a barre del preconto, chiamate in
 * arrivo, tara, invio al cloud dei file di log.
 */
/**
 * PENDING (outside the build): the MobiposController members that still wait for other parts'
 * DBHandler methods and models: completeWithContenitori (the containers of the preparation points). Move each into
 * src/main/java/.../controllers/MobiposController.java once it compiles, then delete this file.
 */
public class MobiposController {

    /**
     * Chiude i contenitori lavorati nella vendita.
     */
    public static boolean completeWithContenitori(Context context, ArrayList<Contenitore> contenitori) {
        DBHandler dbHandler = DBHandler.getInstance(context);
        boolean completed = true;
        for (Contenitore contenitore : contenitori) {
            contenitore.setCompletato(true);
            completed &= dbHandler.updateContenitore(contenitore);
        }
        return completed;
    }
}
