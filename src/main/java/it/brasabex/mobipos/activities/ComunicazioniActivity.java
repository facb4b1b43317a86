/*
 * Shows the communications stored for the cashier passed in the intent as a vertical list, each
 * row with its title and message on two lines. It then returns to the screen that the intent's
 * flag names. The cashier and the cash-register flag arrive as extras and are handed back
 * unchanged on return, so the previous screen gets back the same state it sent.
 */
package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

/**
 * The communications the cloud sent to the logged cashier (and to every cashier), from the menu
 * of the rooms map or of the sale screen; back returns to the screen it came from.
 */
public class ComunicazioniActivity extends AppCompatActivity {
    /**
     * These are read from the launching intent in onCreate, and goBack sends all three back to the
     * previous screen.
     */
    private Cassiere cassiere;
    private boolean comeFromGestioneSale, cassaSpenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comunicazioni);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.comunicazioni);
        }
        // From Android 13 back gestures go through the dispatcher, while older versions reach
        // onBackPressed below, so both paths end in goBack.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);

        // With no cashier in the intent the query uses id 0; the list shown is a new ArrayList
        // built from what the database returns.
        ArrayList<Comunicazione> comunicazioni = new ArrayList<>(DBHandler.getInstance(this).getComunicazioniByIdCassiere(cassiere != null ? cassiere.getId() : 0));
        RecyclerView list = findViewById(R.id.listComunicazioni);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Each row's text is the title, a line break, then the message.
        list.setAdapter(new AdapterBasicString<>(this, comunicazioni, c -> c.getTitolo() + "\n" + c.getMessaggio()));
        ((TextView) findViewById(R.id.txtEmpty)).setText(comunicazioni.isEmpty() ? R.string.noComunicazioni : R.string.empty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Reopens the rooms map or the sale screen with the cashier.
     */
    private void goBack() {
        Intent intent = new Intent();
        // The target is named by a class string inside this package: GestioneSaleActivity when the
        // intent's flag was true, and TavoloActivity otherwise, which includes the case where the
        // extra was missing.
        intent.setClassName(this, getPackageName() + ".activities." + (comeFromGestioneSale ? "GestioneSaleActivity" : "TavoloActivity"));
        intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
        intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
        ActivityController.goTo(this, intent);
    }
}
