package it.brasabex.mobipos.dialogs.estore.mobipos;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Menu of the own e-store's planning: it opens the products' availability on the e-store, when
 * the cashier may manage it.
 */
public class MenuEstoreDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final ActivationObject ao;
    private View closeButton;
    private LinearLayout llProducts;

    public MenuEstoreDialog(Context context, Cassiere cassiere, ActivationObject ao) {
        super(context);
        this.cassiere = cassiere;
        this.ao = ao;
    }

    @Override
    protected void bindView() {
        closeButton = findViewById(R.id.close);
        llProducts = findViewById(R.id.llProducts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_estore);
        closeButton.setOnClickListener(v -> dismiss());
        llProducts.setVisibility(cassiere.isEstoreProductsAvailability() ? View.VISIBLE : View.GONE);
        llProducts.setOnClickListener(v -> {
            // The products dialog takes the place of this menu.
            new AvailabilityProductsDialog(getMContext(), cassiere, ao).show();
            dismiss();
        });
    }
}
