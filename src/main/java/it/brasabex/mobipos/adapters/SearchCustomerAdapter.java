package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.View;

import it.brasabex.mobipos.models.anagrafica.Cliente;

import java.util.ArrayList;

/**
 * The customers found by a search; a tap selects one and hands on to the caller's listener. The
 * customer given at start, matched by id, shows as selected.
 */
public class SearchCustomerAdapter extends AdapterBasicString<Cliente> {

    public SearchCustomerAdapter(Context context, ArrayList<Cliente> clienti, Cliente selected, boolean mostraPartitaIva, View.OnClickListener onSelect) {
        super(context, clienti, c -> mostraPartitaIva && !c.getPiva().isEmpty() ? c.getDescrizione() + " - " + c.getPiva() : c.getDescrizione());
        setHandler(v -> {
            setSelected((Integer) v.getTag());
            onSelect.onClick(v);
        });
        if (selected != null) {
            for (int i = 0; i < clienti.size(); i++) {
                if (clienti.get(i).getId() == selected.getId()) {
                    setSelected(i);
                }
            }
        }
    }

    public Cliente getSelectd() {
        return getItemSelected();
    }
}
