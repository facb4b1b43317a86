/*
 * Loads the category tree for one price list and fills a five-column grid with one button per
 * top-level category. onPreExecute shows a progress dialog and clears the grid on the UI thread.
 * doInBackground fills the application-wide category cache from the database when it is empty, may
 * put a favourites node first, and publishes each child node. onProgressUpdate turns each
 * published node into a button on the UI thread. onPostExecute closes the dialog and reports the
 * outcome through ICommunication.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.gui.CategoryButton;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.utils.TreeNode;

import java.util.Arrays;

public class CategoriesLoaderWorkerHorizontal extends AsyncTask<Void, TreeNode<RaggruppamentoPulsante>, Boolean> {

    private final Context mContext;
    private final ICommunication iCommunication;
    private final int idListino;
    private final GridLayout productsLayout;
    private final View.OnClickListener categoryClickHandler;
    private final int dimension;
    private CustomProgressDialog pd;
    private final DBHandler dbHandler;
    private PuntoCassa pc;

    public CategoriesLoaderWorkerHorizontal(Context mContext, int idListino, ICommunication iCommunication, GridLayout productsLayout, View.OnClickListener categoryClickHandler) {
        this.mContext = mContext;
        this.productsLayout = productsLayout;
        this.categoryClickHandler = categoryClickHandler;
        this.idListino = idListino;
        this.iCommunication = iCommunication;
        // The button size is a fifth of the grid width read at construction time, so a grid 1000
        // px wide gives 200 px buttons; before the grid has been laid out, getWidth returns 0 and
        // so does this size.
        this.dimension = productsLayout.getWidth() / 5;
        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(R.string.loading);
        pd.show();
        productsLayout.removeAllViews();
        // Uses the same divisor as dimension, so five buttons of width/5 fill one row.
        productsLayout.setColumnCount(5);
    }

    @Override
    protected void onProgressUpdate(TreeNode<RaggruppamentoPulsante>... values) {
        // Only the first value is read, because doInBackground publishes one node per call.
        CategoryButton button = new CategoryButton(mContext, values[0], dimension);
        button.setOnClickListener(categoryClickHandler);
        productsLayout.addView(button);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The cache is shared and keyed by idListino, so only the first load for a price list
            // hits the database and later loads reuse the tree.
            if (MobiPOSApplication.getCategorieCache(idListino).isEmpty())
                MobiPOSApplication.addCategorieCache(idListino, dbHandler.getRaggruppamenti(idListino));
            pc = MobiPOSApplication.getPc(mContext);
            // The favourites node goes in at position 0 only when the first value is not already
            // id -11, so running again on the same cached tree does not add it twice; a null first
            // value adds nothing.
            if (pc.getVisualizzaPreferiti()) {
                final RaggruppamentoPulsante r = MobiPOSApplication.getCategorieCache(idListino).getValueAtPosition(0);
                // -11 is the id of the favourites category
                if (r != null && r.getId() != -11)
                    MobiPOSApplication.getCategorieCache(idListino).addChild(0,
                            RaggruppamentoPulsante.Preferiti(mContext)
                    );
            }
            // Each publishProgress queues one button on the UI thread, so buttons appear in the
            // tree's child order.
            for (final TreeNode<RaggruppamentoPulsante> treeNode : MobiPOSApplication.getCategorieCache(idListino).getChildren())
                publishProgress(treeNode);
            return true;
        } catch (Exception e) {
            // Any failure while loading is logged and turned into false, which onPostExecute
            // reports as ErrorCommunication(0).
            MainLogger.getInstance(mContext).writeLog("ERROR - LOAD CATEGORIES -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        try {
            // The dialog is only closed if it is still showing, so an already dismissed dialog is
            // not dismissed again.
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (!aBoolean)
                iCommunication.ErrorCommunication(0);
            else
                iCommunication.SuccessCommunication();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - LOAD CATEGORIES -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
    }
}
