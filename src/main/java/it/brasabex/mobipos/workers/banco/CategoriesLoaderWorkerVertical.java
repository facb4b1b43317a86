/*
 * Loads the same cached category tree as the horizontal loader, but stacks the buttons in a
 * vertical LinearLayout, each as wide as the layout. As buttons are added, buttonSelected records
 * the one whose id equals the point of sale's default category. onPostExecute then clicks that
 * button, or the first one, so categoryClickHandler runs for an initial category before
 * SuccessCommunication. Errors in doInBackground are only logged, and any failure during that
 * final selection is reported through ErrorCommunication(0).
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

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

public class CategoriesLoaderWorkerVertical extends AsyncTask<Void, TreeNode<RaggruppamentoPulsante>, Void> {

    private final Context mContext;
    private final ICommunication iCommunication;
    private final int idListino;
    private final LinearLayout verticalCategoryLayout;
    private final View.OnClickListener categoryClickHandler;
    private CustomProgressDialog pd;
    private final DBHandler dbHandler;
    private PuntoCassa pc;
    /**
     * Written in onProgressUpdate and read in onPostExecute, both on the UI thread.
     */
    private CategoryButton buttonSelected;

    public CategoriesLoaderWorkerVertical(Context mContext, int idListino, ICommunication iCommunication, LinearLayout verticalCategoryLayout, View.OnClickListener categoryClickHandler) {
        this.mContext = mContext;
        this.verticalCategoryLayout = verticalCategoryLayout;
        this.categoryClickHandler = categoryClickHandler;
        this.idListino = idListino;
        this.iCommunication = iCommunication;
        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(R.string.loading);
        pd.show();
        verticalCategoryLayout.removeAllViews();
    }

    @Override
    protected void onProgressUpdate(TreeNode<RaggruppamentoPulsante>... values) {
        super.onProgressUpdate(values);
        // The width is read at each update, so every button takes the layout's width at the moment
        // it is added.
        CategoryButton button = new CategoryButton(mContext, values[0], verticalCategoryLayout.getWidth());
        // pc is set in doInBackground before any node is published, so it is available here; a
        // default id of 0 means no default category and never matches.
        if (pc.getIdCategoriaDefault() != 0 && pc.getIdCategoriaDefault() == values[0].getValue().getId())
            buttonSelected = button;
        button.setOnClickListener(categoryClickHandler);
        verticalCategoryLayout.addView(button);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The cache is filled from the database only when it is empty for this price list.
            if (MobiPOSApplication.getCategorieCache(idListino).isEmpty()) {
                MobiPOSApplication.addCategorieCache(idListino, dbHandler.getRaggruppamenti(idListino));
            }
            pc = MobiPOSApplication.getPc(mContext);
            if (pc.getVisualizzaPreferiti()) {
                // The favourites node is inserted at position 0 only if the first value is not
                // already id -11, so repeated loads keep a single copy.
                final RaggruppamentoPulsante r = MobiPOSApplication.getCategorieCache(idListino).getValueAtPosition(0);
                // -11 is the id of the favourites category
                if (r != null && r.getId() != -11)
                    MobiPOSApplication.getCategorieCache(idListino).addChild(0,
                            RaggruppamentoPulsante.Preferiti(mContext)
                    );
            }
            for (final TreeNode<RaggruppamentoPulsante> treeNode : MobiPOSApplication.getCategorieCache(idListino).getChildren())
                publishProgress(treeNode);
        } catch (Exception e) {
            // The return value is always null, so a load error only shows up in onPostExecute:
            // with no buttons added, getChildAt(0) is null and performClick throws into the catch,
            // which reports the error.
            MainLogger.getInstance(mContext).writeLog("ERROR - LOAD CATEGORIES -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void r) {
        try {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            // Falls back to the first button when no default is set or none matched; for example,
            // default id 7 with no category 7 leaves buttonSelected null, so the top button is
            // clicked.
            if (pc.getIdCategoriaDefault() == 0 || buttonSelected == null) {
                buttonSelected = (CategoryButton) verticalCategoryLayout.getChildAt(0);
            }
            // Fires categoryClickHandler for the chosen category before success is reported.
            buttonSelected.performClick();
            iCommunication.SuccessCommunication();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - LOAD CATEGORIES -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            iCommunication.ErrorCommunication(0);
        }
    }
}
