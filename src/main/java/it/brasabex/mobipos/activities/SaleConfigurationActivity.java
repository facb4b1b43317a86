/*
 * Lets a user arrange a room's tables on screen by dragging, resizing, adding and removing table
 * views, and saves the result to a per-room JSON file. onCreate reads the room and user from the
 * intent, restores any saved layout and base64 background image, then starts LoaderStarter.
 * LoaderStarter loads the room's tables from the database and adds a TavoloLayout for each one
 * that already has a configuration. Each view carries its Tavolo as its tag. The selected view,
 * the default table size and the measured area size are fields that the click, touch and placement
 * code all share.
 */
package it.brasabex.mobipos.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ConfSalaDialog;
import it.brasabex.mobipos.dialogs.ParametriEditSalaDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.TavoloLayout;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.configurazione.sala.CFTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.workers.risto.gestsale.BackupSalaConfigurationWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class SaleConfigurationActivity extends AppCompatActivity {

    public static final int RESULT_OK                   = -1;
    /**
     * Request code for the image chooser, so onActivityResult can recognise that result.
     */
    public static final int PICK_IMAGE                  = 1;

    /**
     * Action ids for the settings quick-action popup; the click listener switches on them, so each
     * must stay distinct.
     */
    private static final int ID_ITEM_ADD_IMAGE          = 1;
    private static final int ID_ITEM_DELETE_IMAGE       = 2;
    private static final int ID_ITEM_OPEN_CONF_TAVOLI   = 3;
    private static final int ID_ITEM_CLEAN_CONF_TAVOLI  = 4;
    private static final int ID_ITEM_DELETE_CONF        = 5;

    private DBHandler dbHandler;

    private ActivationObject ao;
    private PuntoCassa pc;
    private PuntoVendita pv;
    private Cassiere cassiere;
    private Sala sala;
    private ArrayList<Tavolo> tavoli;
    /**
     * View highlighted by the last long press, or null. Its tag is the Tavolo it draws, and the
     * resize buttons, the remove button and the drag listener act only on this view.
     */
    private TavoloLayout tavoloSelected;
    private boolean cassaIsActive;

    private RelativeLayout relativeLayout;
    private TextView txtTavolo;
    private FileManagerController fileManagerController;

    /**
     * Offset between the finger's raw screen position and the dragged view's left and top margins,
     * captured on ACTION_DOWN so the view keeps its grip point instead of jumping to the finger.
     */
    private int _xDelta;
    private int _yDelta;

    /**
     * Size given to tables placed without a saved configuration. LoaderStarter seeds it with 100
     * or a saved size, and the resize buttons overwrite it with the last size set.
     */
    private int lastDimX;
    private int lastDimY;
    /**
     * Measured size of the table area. Both stay zero until a LoaderStarter finishes, and
     * canTStayHere uses them as the placement bounds.
     */
    private int widthLayout;
    private int heightLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.app_bar_configura_sale);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The passed Tavolo is used only for the initial caption text.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        Tavolo t = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO_SALECTED");
        sala = (Sala) getIntent().getSerializableExtra("SRZ_OBJ_SALA_SALECTED");
        cassaIsActive = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE",false);

        dbHandler = DBHandler.getInstance(getApplicationContext());

        // Registers the back callback for API 33 and newer; older versions reach goBack through
        // onKeyDown.
        registerOnBack();

        (new Thread(() -> {
            // Update data
            dbHandler.updateWriteCassiereLogged(cassiere, null);
        })).start();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.settingSala, sala.getDescrizione()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtTavolo = findViewById(R.id.txtInfoTavolo);

        relativeLayout = findViewById(R.id.llRelative);
        fileManagerController = FileManagerController.getInstance(this);

        ImageButton btUpV = findViewById(R.id.btUpVertical);
        ImageButton btDownV = findViewById(R.id.btDownVertical);
        ImageButton btUpH = findViewById(R.id.btUpHorizontal);
        ImageButton btDownH = findViewById(R.id.btDownHorizontal);
        ImageButton btRemove = findViewById(R.id.btRemove);
        ImageButton btAdd = findViewById(R.id.btAdd);

        // A saved file named after the room id replaces the layout that came with the Sala. Any
        // read or parse failure is only printed, leaving the earlier layout in place.
        try {
            File f = new File(fileManagerController.getSaleDir()+"jsSala"+sala.getId()+".json");
            if (f.exists()) {
                JSONObject jsSala = new JSONObject(Utils.readJSONFileContent(f));
                sala.setCfLayout(new CFSala(jsSala.getJSONObject("sala")));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Guarantees a layout object, since later code calls getCfLayout() without null checks.
        // The fallback has an empty image and no table entries.
        if (sala.getCfLayout() == null)
            sala.setCfLayout(new CFSala(sala.getId(), 1, 1, 1, 1, 1, 1, "", new ArrayList<>()));

        // The image is held as a base64 string, and an empty string means no background.
        if (!sala.getCfLayout().getImg().isEmpty()) {
            try {
                loadImage(sala.getCfLayout().getImg());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (t != null)
            txtTavolo.setText(getString(R.string.setTavolo, t.getDescrizione()));
        else
            txtTavolo.setText(R.string.selezionaTavolo);

        // Resize handler: each press changes the selected table's width or height by 10 units, for
        // example 100 to 110 with the horizontal plus button. The new size is copied into lastDimX
        // and lastDimY, so the next table placed automatically gets the same size.
        View.OnClickListener l1 = v -> {
            if (tavoloSelected == null)
                return;

            Tavolo t1 = (Tavolo) tavoloSelected.getTag();

            switch (v.getId()) {
                case R.id.btDownHorizontal:
                    t1.getCfTavolo().setDimX(t1.getCfTavolo().getDimX() - 10);
                    break;
                case R.id.btDownVertical:
                    t1.getCfTavolo().setDimY(t1.getCfTavolo().getDimY() - 10);
                    break;
                case R.id.btUpHorizontal:
                    t1.getCfTavolo().setDimX(t1.getCfTavolo().getDimX() + 10);
                    break;
                case R.id.btUpVertical:
                    t1.getCfTavolo().setDimY(t1.getCfTavolo().getDimY() + 10);
                    break;
            }

            lastDimX = t1.getCfTavolo().getDimX();
            lastDimY = t1.getCfTavolo().getDimY();

            // Redraws the view from the changed CFTavolo.
            tavoloSelected.updateContent();
        };

        View.OnClickListener l2 = v -> {

            switch (v.getId()) {
                case R.id.btAdd: {
                    ConfSalaDialog dialog = new ConfSalaDialog(SaleConfigurationActivity.this, sala, tavoli);
                    // When the dialog closes, a single chosen table takes precedence over the
                    // multi-selection list. Each table is added with selection on, so the last one
                    // added ends up highlighted.
                    dialog.setOnDismissListener(dialog1 -> {
                        if (dialog.getSelectedTavolo() != null)
                            addTavolo(dialog.getSelectedTavolo(), true);
                        else if (dialog.getTavoliSelected() != null && !dialog.getTavoliSelected().isEmpty()) {
                            for(Tavolo t1: dialog.getTavoliSelected()) {
                                addTavolo(t1, true);
                            }
                        }
                    });
                    dialog.show();
                    break;
                }

                case R.id.btRemove:
                    if (tavoloSelected == null) {
                        MessageController.generateMessage(this, DialogType.WARNING, R.string.beforeSelectTavolo);
                        return;
                    }

                    // Nothing is removed if the selected view is not a child of the area.
                    int index = relativeLayout.indexOfChild(tavoloSelected);
                    if (index >= 0) {
                        Tavolo t1 = (Tavolo) tavoloSelected.getTag();
                        // Clearing the configuration marks the table as unplaced. It stays in
                        // tavoli, so saving is refused until the table is added again.
                        t1.setCfTavolo(null);
                        relativeLayout.removeViewAt(index);
                        tavoloSelected = null;
                        txtTavolo.setText(R.string.selezionaTavolo);
                    }
                    break;
            }
        };

        btUpV.setOnClickListener(l1);
        btDownV.setOnClickListener(l1);
        btUpH.setOnClickListener(l1);
        btDownH.setOnClickListener(l1);
        btRemove.setOnClickListener(l2);
        btAdd.setOnClickListener(l2);

        // Loads the tables from the database off the main thread; views are created only in
        // onPostExecute.
        new LoaderStarter(this).execute();
    }

    /**
     * Adds a view for t to the area. If a view with the same table id is already there, it only
     * selects that view. A table without a configuration first gets a free spot from a grid search
     * at the current default size. With selected true, the new view is long-clicked so
     * handlerTavolo highlights it.
     */
    void addTavolo(Tavolo t, boolean selected) {
        int defPosX = lastDimX / 8;
        int defPosY = lastDimY / 8;

        // check if exists on layout

        for (int i = 0; i < relativeLayout.getChildCount(); i++) {
            // Every child's tag must be a Tavolo. Ids are compared, so a different Tavolo instance
            // for the same table still counts as present.
            Tavolo ta = (Tavolo) relativeLayout.getChildAt(i).getTag();
            if (ta.getId() == t.getId()) {
                relativeLayout.getChildAt(i).performLongClick();
                return;
            }
        }

        // The search starts at one eighth of the default size and steps right by one sixth of it.
        // It wraps to a new row when x passes widthLayout and back to the top when y passes
        // heightLayout. With lastDimX = lastDimY = 100 it tries x = 12, 28, 44 and so on, then
        // moves down 16. It stops at the first accepted spot or after 8000 tries, keeping the last
        // spot tried. While widthLayout is still zero every spot is rejected, so only the cap ends
        // the loop.
        if (t.getCfTavolo() == null) {
            int safeRetry = 0;
            while (canTStayHere(defPosX, defPosY, lastDimX, lastDimY, t.getId()) && safeRetry < 8000) { // Find first position available
                defPosX += lastDimX / 6;
                if (defPosX > widthLayout) {
                    defPosX = lastDimX / 8;
                    defPosY += lastDimY / 6;
                }
                if (defPosY > heightLayout)
                    defPosY = lastDimY / 6;
                safeRetry++;
            }

            t.setCfTavolo(new CFTavolo(t.getId(), lastDimX, lastDimY, defPosX, defPosY));
        }

        // Listeners are attached per view: touches drag the view, and long presses select it.
        TavoloLayout layout = new TavoloLayout(this, t, sala.getCfLayout(), true);
        layout.selectedTavolo(false);
        relativeLayout.addView(layout);
        layout.setOnTouchListener(new ChoiceTouchListener());
        layout.setOnLongClickListener(handlerTavolo);

        if (selected)
            layout.performLongClick();
    }

    /**
     * Decodes a base64 image string into a bitmap and sets it as the table area's background. Bad
     * padding makes Base64.decode throw, and undecodable bytes make decodeByteArray return null;
     * both callers wrap this call in try blocks.
     */
    private void loadImage(String urlImg) {
        byte[] b = Base64.decode(urlImg, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        BitmapDrawable b1 = new BitmapDrawable(getResources(), bitmap);

        relativeLayout.setBackground(b1);
    }

    /**
     * Moves the highlight to the long-pressed view and shows its description. It returns false, so
     * the long press is not reported as consumed.
     */
    final OnLongClickListener handlerTavolo = v -> {
        if(tavoloSelected != null)
            tavoloSelected.selectedTavolo(false);
        tavoloSelected = (TavoloLayout) v;
        tavoloSelected.selectedTavolo(true);

        if (tavoloSelected.getTag() != null)
            txtTavolo.setText(getResources().getString(R.string.setTavolo, ((Tavolo)tavoloSelected.getTag()).getDescrizione()));
        return false;
    };

    @Override
    public void onResume() {
        super.onResume();

        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);

        ActivityController.tryToRestartServices(this,pc,pv,ao);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK here is -1, the value of Activity.RESULT_OK.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            // The picked image is re-encoded as JPEG at quality 100 and stored in the layout as a
            // base64 string, the same form that loadImage decodes. Any failure, including a null
            // data intent or an undecodable image, ends in the error message.
            try {
                if (data.getData() != null) {
                    Bitmap bitmap;
                    // try-with-resources closes the stream once the bitmap is decoded.
                    try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    String urlImg = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    sala.getCfLayout().setUrlImg(urlImg);
                    loadImage(sala.getCfLayout().getBaseImg());
                }
            }
            catch (Exception e) {
                try {
                    MessageController.generateMessage(this, DialogType.ERROR, R.string.errorLoadingImage);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conf_sale, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_settings: {
                // The popup offers adding an image only when none is set, and removing it
                // otherwise. Delete configuration appears only while the room's JSON file exists.
                final QuickAction qa = new QuickAction(this, 1);
                if (sala.getCfLayout().getImg().isEmpty())
                    qa.addActionItem(new ActionItem(ID_ITEM_ADD_IMAGE, getResources().getString(R.string.setImageSala, widthLayout, heightLayout), getResources().getDrawable(R.drawable.ic_plan, getTheme())));
                else
                    qa.addActionItem(new ActionItem(ID_ITEM_DELETE_IMAGE, getResources().getString(R.string.removeImageSala), getResources().getDrawable(R.drawable.ic_plan_del, getTheme())));
                qa.addActionItem(new ActionItem(ID_ITEM_OPEN_CONF_TAVOLI, getResources().getString(R.string.setSalaConfiguration), getResources().getDrawable(R.drawable.ic_popup, getTheme())));
                qa.addActionItem(new ActionItem(ID_ITEM_CLEAN_CONF_TAVOLI, getResources().getString(R.string.clearSalaConfiguration), getResources().getDrawable(R.drawable.ic_delete, getTheme())));
                File f = new File(fileManagerController.getSaleDir()+"jsSala"+sala.getId()+".json");
                if (f.exists())
                    qa.addActionItem(new ActionItem(ID_ITEM_DELETE_CONF, getResources().getString(R.string.deleteConfiguration), getResources().getDrawable(R.drawable.ic_delete, getTheme())));

                qa.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                    switch (actionId) {
                        case ID_ITEM_ADD_IMAGE: {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/jpg");
                            // The chosen image comes back through onActivityResult under
                            // PICK_IMAGE.
                            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selectImage)), PICK_IMAGE);
                            break;
                        }
                        case ID_ITEM_DELETE_IMAGE: {
                            // Clearing the image string also resets the background to plain white.
                            sala.getCfLayout().setUrlImg("");
                            relativeLayout.setBackgroundColor(getResources().getColor(R.color.White, getTheme()));
                            break;
                        }
                        case ID_ITEM_OPEN_CONF_TAVOLI: {
                            ParametriEditSalaDialog dialog = new ParametriEditSalaDialog(SaleConfigurationActivity.this, sala);
                            // If the dialog reports an edit, the views are cleared and rebuilt
                            // from the current tavoli without reading the database again.
                            dialog.setOnDismissListener(dialog1 -> {
                                if (dialog.isEdit()) {
                                    relativeLayout.removeAllViews();
                                    tavoloSelected = null;
                                    new LoaderStarter(SaleConfigurationActivity.this, true).execute();
                                }
                            });
                            dialog.show();
                            break;
                        }
                        case ID_ITEM_CLEAN_CONF_TAVOLI: {
                            // Drops every table's position and size, then reloads without the
                            // database. The area ends up empty, because only configured tables get
                            // views.
                            tavoloSelected = null;
                            for (Tavolo t: tavoli) {
                                t.setCfTavolo(null);
                            }
                            new LoaderStarter(SaleConfigurationActivity.this, true).execute();
                            break;
                        }
                        case ID_ITEM_DELETE_CONF: {
                            // If the room has backup data, the current layout is handed to
                            // BackupSalaConfigurationWorker and detached from the Sala before
                            // returning. Otherwise the JSON file found when the popup opened is
                            // deleted, and the outcome is shown.
                            ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.sureDeleteSalaConfiguration);
                            dialog.setPositiveButton(R.string.delete, v -> {
                                if (!sala.getDataBackUp().isEmpty()) {
                                    ArrayList<CFSala> salas = new ArrayList<>();
                                    salas.add(sala.getCfLayout());
                                    sala.setCfLayout(null);
                                    new BackupSalaConfigurationWorker(this, salas, true, false, dialogInterface -> {
                                        returnGestioneSale();
                                    }).execute();
                                    return;
                                }

                                if (f.delete())
                                    MessageController.generateMessage(this, DialogType.SUCCESS, R.string.deleteConfigurationComplete, v1 -> returnGestioneSale());
                                else
                                    MessageController.generateMessage(this, DialogType.ERROR, R.string.deleteConfigurationError);
                            });

                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                            break;
                        }
                    }
                });
                qa.setAnimStyle(5);
                qa.show(findViewById(R.id.menu_settings));
                break;
            }

            case R.id.menu_save: {
                // Collects the CFTavolo of every table and refuses to save if any table lacks one,
                // so every loaded table must be placed first. Example: with 5 tables and 4 placed,
                // count is 4 rather than 5, and only a warning is shown.
                ArrayList<CFTavolo> cfTs = new ArrayList<>();
                int count = 0;
                for (Tavolo t: tavoli) {
                    if (t.getCfTavolo() != null) {
                        cfTs.add(t.getCfTavolo());
                        count++;
                    }
                }

                if (count != tavoli.size()) {
                    MessageController.generateMessage(this, DialogType.WARNING, R.string.completeSettingTavoli);
                    break;
                }

                // The collected list replaces the layout's table entries. The layout is then
                // wrapped with today's date under dataUltimaModifica and stored under sala.
                CFSala cfSala = sala.getCfLayout();

                cfSala.setCfTavoli(cfTs);

                JSONObject jsonObject = null;
                try {
                    JSONObject o = new JSONObject();
                    o.put("dataUltimaModifica", DateController.internToday());
                    o.put("sala", cfSala.parseSala());
                    jsonObject = o;
                } catch (Exception ignored) {}

                // On success, dismissing the message returns the user to the room list.
                if (fileManagerController.saveJsonSale(jsonObject, cfSala.getIdSala()))
                    MessageController.generateMessage(this, DialogType.SUCCESS, R.string.settingSalaSaved, view -> returnGestioneSale());
                else
                    MessageController.generateMessage(this, DialogType.ERROR, R.string.settingSalaSavedError);
                break;
            }

            // The up arrow uses the same confirmation as the back key.
            case android.R.id.home: {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.sureCloseWindow);
                dialog.setPositiveButton(R.string.yesnext, v -> returnGestioneSale());
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            }
        }

        // The superclass call runs after every branch, and its return value is what this method
        // reports.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the table load behind a progress dialog. With withoutLoad true it skips the database
     * and only redraws the current tavoli list. It reads and writes activity fields directly, so
     * it must run after onCreate has set sala and relativeLayout.
     */
    class LoaderStarter extends AsyncTask<Void,  Void, Integer> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final boolean withoutLoad;

        public LoaderStarter(Context mContext) {
            this(mContext, false);
        }

        public LoaderStarter(Context context, boolean withoutLoad) {
            this.withoutLoad = withoutLoad;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new CustomProgressDialog(SaleConfigurationActivity.this);
            pd.setMessage(R.string.loadingTavoli);
            pd.setTitle(R.string.waiting);
            pd.show();

            // Views are removed before loading, so onPostExecute never adds a second view for the
            // same table.
            relativeLayout.removeAllViews();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if(pd != null && pd.isShowing())
                pd.dismiss();

            // Only tables with a configuration get a view, and passing false leaves each one
            // unselected.
            for(Tavolo t : tavoli){
                if (t.getCfTavolo() != null) {
                    addTavolo(t, false);
                }
            }

            if (tavoloSelected == null)
                txtTavolo.setText(R.string.selezionaTavolo);

            // The sizes are read here, after the area has been laid out, and from then on they
            // bound drags and automatic placement.
            widthLayout = relativeLayout.getWidth();
            heightLayout = relativeLayout.getHeight();
        }

        @Override
        protected Integer doInBackground(Void... objs) {
            // Also refreshes ao, pc and pv from the application, this time on the worker thread.
            ao = MobiPOSApplication.getAo(mContext);
            pc = MobiPOSApplication.getPc(mContext);
            pv = MobiPOSApplication.getPv(mContext);

            if(withoutLoad)
                return 0;

            tavoli = dbHandler.getTavoliByIdSala(sala.getId());

            // Tables are matched to saved entries by id. lastDimX and lastDimY are overwritten by
            // each entry examined before the id test, so they end as the size of the last entry
            // looked at. They stay at 100 when there are no entries.
            lastDimX = 100;
            lastDimY = 100;
            if (sala.getCfLayout() != null) {
                for(Tavolo t: tavoli) {
                    for (CFTavolo cfT: sala.getCfLayout().getCfTavoli()) {
                        lastDimX = cfT.getDimX();
                        lastDimY = cfT.getDimY();
                        if (t.getId() == cfT.getIdTavolo()) {
                            t.setCfTavolo(cfT);
                            break;
                        }
                    }
                }
            }

            // -4 marks an empty room; onPostExecute does not read the result.
            if(tavoli == null || tavoli.isEmpty())
                return -4;

            return 0;
        }

    }

    /**
     * Tests a position for the drag listener using the selected table's own size and id. It needs
     * tavoloSelected and its configuration to be non-null.
     */
    private boolean canTStayHere(int xTest, int yTest) {
        Tavolo tavoloSelected1 = (Tavolo) tavoloSelected.getTag();

        return canTStayHere(xTest, yTest, tavoloSelected1.getCfTavolo().getDimX(), tavoloSelected1.getCfTavolo().getDimY(), tavoloSelected1.getId());
    }

    /**
     * Returns true when a table of size dimX by dimY at (xTest, yTest) must be rejected, either
     * because it leaves the area or because it touches another placed table. The child with the
     * given id is skipped, so a table never blocks itself. Example: widthLayout 800 and dimX 100
     * allow xTest only from 0 to 700. Every other child's Tavolo must have a CFTavolo, because it
     * is read without a null check.
     */
    private boolean canTStayHere(int xTest, int yTest, int dimX, int dimY, int id) {
        if ((xTest < 0 || xTest > widthLayout - dimX) || (yTest < 0 || yTest > heightLayout - dimY))
            return true;

        int x2Test = xTest + dimX;
        int y2Test = yTest + dimY;

        for (int i = 0; i < relativeLayout.getChildCount(); i++) {
            Tavolo t = (Tavolo) relativeLayout.getChildAt(i).getTag();
            if (t.getId() == id)
                continue;

            int x1 = t.getCfTavolo().getPosX();
            int y1 = t.getCfTavolo().getPosY();
            int x2 = t.getCfTavolo().getPosX() + t.getCfTavolo().getDimX();
            int y2 = t.getCfTavolo().getPosY() + t.getCfTavolo().getDimY();

            // Overlap is tested first as an intersection of both axes' ranges and then by the other
            // table's corners against this rectangle. The comparisons use <= and >=, so tables that only share an edge
            // also count as overlapping. Example: a table at x1=0 with dimX=100 rejects xTest=100
            // on the x axis.
            if (xTest <= x2 && x2Test >= x1 && yTest <= y2 && y2Test >= y1)
                return true;

            // Rejects when a corner of the other table lies within dimX to the right of xTest and
            // within dimY below yTest.
            if (((x1 - xTest <= dimX && x1 - xTest >= 0) || (x2 - xTest <= dimX && x2 - xTest >= 0)) && ((y1 - yTest <= dimY && y1 - yTest >= 0) || (y2 - yTest <= dimY && y2 - yTest >= 0)))
                return true;
        }

        return false;
    }

    /**
     * Drags only the selected table. It returns false for other views, or when nothing is
     * selected, so their normal touch handling runs and a long press can select them. Touches on
     * the selected view are consumed.
     */
    private final class ChoiceTouchListener implements OnTouchListener {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            if (tavoloSelected == null)
                return false;

            Tavolo tavoloSelected1 = (Tavolo) tavoloSelected.getTag();

            if (view instanceof TavoloLayout && ((Tavolo)view.getTag()).getId() != tavoloSelected1.getId())
                return false;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Example: leftMargin 200 and raw x 250 give _xDelta 50, so a move to raw x
                    // 300 proposes leftMargin 250.
                    _xDelta = X - lParams.leftMargin;
                    _yDelta = Y - lParams.topMargin;
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A rejected position is ignored but still counts as handled, so the table
                    // stays where it last fitted.
                    if (canTStayHere(X - _xDelta, Y - _yDelta))
                        return true;
                    lParams.leftMargin = X - _xDelta;
                    lParams.topMargin = Y - _yDelta;
                    lParams.rightMargin = -250;
                    lParams.bottomMargin = -250;

                    // Keeps the model position in step with the margins, so saving and overlap
                    // checks see the dragged location.
                    tavoloSelected1.getCfTavolo().setPosX(X - _xDelta);
                    tavoloSelected1.getCfTavolo().setPosY(Y - _yDelta);

                    view.setLayoutParams(lParams);
                    break;
            }

            relativeLayout.invalidate();
            return true;
        }
    }

    private void registerOnBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,() -> goBack());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and always asks for confirmation instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Declining the confirmation keeps all unsaved edits on screen.
     */
    private void goBack() {
        ConfirmDialog dialog = new ConfirmDialog(SaleConfigurationActivity.this, R.string.warning, R.string.sureCloseWindow);
        dialog.setPositiveButton(R.string.yesnext, v -> returnGestioneSale());
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    @SuppressLint("SyntheticAccessor")
    void returnGestioneSale() {
        Intent i = new Intent(this, GestioneSaleActivity.class);
        i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
        i.putExtra("CASH_REGISTER_IS_ACTIVE",cassaIsActive);
        ActivityController.goTo(this, i);
    }

}
