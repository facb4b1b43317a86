/*
 * Works out the app's folders under external storage, creates them on demand, copies data out of
 * app-private storage, and reads and writes JSON files. One lazily created instance holds a
 * Context and a folder name taken from a string resource. getRootDir joins getStorageBasePath with
 * that name, and each subfolder getter adds one segment to it; both create the final folder if it
 * is missing and return the path with a trailing separator. getSyncDir and getSyncZip map a
 * SyncData value onto those folders. saveJsonFromAssett, saveJsonSale and saveJson write
 * JSONObject text, and getJSon reads it back.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerController {
    /**
     * Picks the folder and zip name that getSyncDir and getSyncZip return: the root for
     * FIRST_TIME, inc/ for INCREMENTAL and full/ for FULL.
     */
    public enum SyncData {FIRST_TIME, INCREMENTAL, FULL}
    /**
     * Folder names are single segments with no separator, so the getters add File.separator after
     * each one.
     */
    public static final String FULL_DIR = "full";
    public static final String INC_DIR = "inc";
    public static final String IMG_DIR = "img-data";
    public static final String LOG_DIR = "logs";
    public static final String DOCUMENT_DIR = "Documents";
    public static final String RICEVUTE_POS_DIR = "RicevutePos";
    public static final String EXPORT_FIRST_FILE_DATA = "first-data.zip";
    public static final String EXPORT_INCREMENTAL_FILE_DATA = "inc-data.zip";
    public static final String EXPORT_FULL_FILE_DATA = "full-data.zip";
    public static final String EXPORT_BUTTON_IMAGES = "img-data.zip";
    /**
     * Bare file names that already carry their extension; no folder is attached here, so callers
     * join them to a directory path.
     */
    public static final String FIRST_IMPORT_FILE_VARIANTI = "varianti.json";
    public static final String FIRST_IMPORT_FILE_VARIANTI_IMPORTO = "varianti_prezzi.json";
    public static final String FIRST_IMPORT_FILE_VARIANTI_TIPO = "varianti_tipo.json";
    public static final String FIRST_IMPORT_FILE_TIPOLOGIE = "tipologie.json";
    public static final String FIRST_IMPORT_FILE_PUNTI_VENDITA = "shop.json";
    public static final String FIRST_IMPORT_FILE_PRODUCTS = "prodotti.json";
    public static final String FIRST_IMPORT_FILE_PREZZI_LISTINI = "prezzi.json";
    public static final String FIRST_IMPORT_FILE_PUNTI_CASSA = "casse.json";
    public static final String FIRST_IMPORT_FILE_PREPRAZIONI_CONTENITORI = "preparazione_contenitori.json";
    public static final String FIRST_IMPORT_FILE_PULSANTI_SCONTI = "negozi_sconti.json";
    public static final String FIRST_IMPORT_FILE_RAGGRUPPAMENTO_PULSANTI = "raggruppamento_pulsanti.json";
    public static final String FIRST_IMPORT_FILE_TRADUZIONI_RAGGRUPPAMENTO_PULSANTI = "traduzione_raggruppamento_pulsanti.json";
    public static final String FIRST_IMPORT_FILE_TRADUZIONE_PRODOTTI = "traduzione_prodotti.json";
    public static final String FIRST_IMPORT_FILE_PULSANTI_PRODOTTI = "pulsanti_prodotti.json";
    public static final String FIRST_IMPORT_FILE_FORME_PAGAMENTO_TWO = "forme_pagamento_two.json";
    public static final String FIRST_IMPORT_FILE_FORME_PAGAMENTO_ONE = "forme_pagamento_one.json";
    public static final String FIRST_IMPORT_FILE_FORME_PAGAMENTO_GROUPED = "forme_pagamento_grouped.json";
    public static final String FIRST_IMPORT_FILE_FORME_PAGAMENTO_FTPA = "pagamenti.json";
    public static final String FIRST_IMPORT_FILE_CASSIERI = "cassieri.json";
    public static final String FIRST_IMPORT_FILE_CLIENTI = "clienti.json";
    public static final String FIRST_IMPORT_FILE_INTESTAZIONI = "intestazioni.json";
    public static final String FIRST_IMPORT_FILE_TAVOLI = "tavoli.json";
    public static final String FIRST_IMPORT_FILE_SALE = "sale.json";
    public static final String FIRST_IMPORT_FILE_PUNTO_VENDITA_CONTI = "conti.json";
    public static final String FIRST_IMPORT_FILE_CATEGORIE_MERCEOLOGICHE = "categorie_merceologiche.json";
    public static final String FIRST_IMPORT_FILE_SOTTOCATEGORIE_MERCEOLOGICHE = "sottocategorie_merceologiche.json";
    public static final String FIRST_IMPORT_FILE_TASTI_FUNZIONE = "tasti_funzioni.json";
    public static final String FIRST_IMPORT_FILE_ALIQUOTE = "iva.json";
    public static final String FIRST_IMPORT_FILE_UOM = "uom.json";
    public static final String FIRST_IMPORT_FILE_LISTINI= "listini.json";
    public static final String FIRST_IMPORT_FILE_CAMERIERI= "camerieri.json";
    public static final String FIRST_IMPORT_FILE_COMMENTI = "commenti.json";
    public static final String FIRST_IMPORT_FILE_PROMO = "promo.json";
    public static final String FIRST_IMPORT_FILE_PROMO_ARTICLES = "promo_articles.json";
    public static final String FIRST_IMPORT_FILE_FIDELITY = "fidelity.json";
    public static final String FIRST_IMPORT_FILE_FIDELITY_PROFILI = "fidelity_profili.json";
    public static final String FIRST_IMPORT_FILE_FIDELITY_PROFILI_ITEMS = "fidelity_profili_items.json";
    public static final String FIRST_IMPORT_FILE_FIDELITY_PROFILI_ITEMS_CATEGORIE = "fidelity_profili_items_categorie.json";
    public static final String FIRST_IMPORT_FILE_FIDELITY_CATEX = "fidelity_profili_catex.json";
    public static final String FIRST_IMPORT_FILE_BARCODE = "barcode.json";
    public static final String FIRST_IMPORT_FILE_ELIMINA_CODE = "elimina_code.json";
    public static final String FIRST_IMPORT_FILE_CAUSALI_SCARTO = "scarto_causali.json";
    public static final String FIRST_IMPORT_FILE_SEZIONI_MENU = "sezioni_menu.json";
    public static final String FIRST_IMPORT_FILE_PRODOTTI_MENU = "prodotti_menu.json";
    public static final String FIRST_IMPORT_FILE_SEZIONE_PRODOTTI_MENU = "sezioni_prodotti_menu.json";
    public static final String FIRST_IMPORT_FILE_VALORI_NUTRIZIONALI = "valori_nutrizionali.json";
    public static final String FIRST_IMPORT_FILE_VALORI_NUTRIZIONALI_PRODOTTI_MENU = "valori_nutrizionali_prodotti_menu.json";
    public static final String FIRST_IMPORT_FILE_SEZIONI_MENU_TRADUZIONI = "sezioni_menu_traduzioni.json";
    public static final String FIRST_IMPORT_FILE_VALORI_NUTRIZIONALI_PRODOTTO = "valori_nutrizionali_prodotto.json";
    public static final String FIRST_IMPORT_FILE_COMUNICAZIONI = "comunicazioni.json";
    public static final String FIRST_IMPORT_FILE_STP_PRODOTTI = "stp_prodotti.json";
    public static final String FIRST_IMPORT_FILE_STP_ZONE = "stp_zone.json";
    public static final String FIRST_IMPORT_FILE_STP_COMANDE = "stp_comande.json";
    public static final String FIRST_IMPORT_FILE_KITCHEN_MONITOR = "kitchen_monitors.json";
    public static final String FIRST_IMPORT_FILE_KITCHEN_MONITOR_PRODUCT = "kitchen_monitors_products.json";
    public static final String FIRST_IMPORT_FILE_KITCHEN_ZONE = "kitchen_zone.json";
    public static final String FIRST_IMPORT_FILE_ALIQUOTE_PRODOTTI = "aliquote_prodotti.json";
    public static final String FIRST_IMPORT_FILE_VARIANTI_PRODOTTI = "varianti_prodotti.json";
    public static final String FIRST_IMPORT_FILE_VALORI_NUTRIZIONALI_VARIANTI_PRODOTTI = "valori_nutrizionali_varianti_prodotti.json";
    public static final String FIRST_IMPORT_FILE_ADVS = "advs.json";
    public static final String FIRST_IMPORT_FILE_ADVS_ROWS = "advs_rows.json";
    public static final String FIRST_IMPORT_FILE_ADVS_SCHEDULING = "advs_scheduling.json";
    public static final String FIRST_IMPORT_FILE_ADVS_SCHEDULING_ROWS = "advs_scheduling_rows.json";
    public static final String FIRST_IMPORT_FILE_MANCE = "negozi_mance.json";
    public static final String BACKUP_DIR = "Backup";
    public static final String GDFE_DIR = "GDFE";
    public static final String ADVS_DIR = "Advs";
    public static final String SALE_DIR = "Sale";
    public static final String CONTENITORI_DIR = "Contenitori";

    /* delete file*/
    public static final String DELETE_FILE_CATEGORIE = "deleted_catmerceologiche.json";
    public static final String DELETE_FILE_SOTTOCATEGORIE = "deleted_sottocatmerceologiche.json";
    public static final String DELETE_FILE_CAMERIERI = "deleted_camerieri.json";
    public static final String DELETE_FILE_COMMENTI = "deleted_commenti.json";
    public static final String DELETE_FILE_PROMO = "deleted_promo.json";
    public static final String DELETE_FILE_FIDELITY = "deleted_fidelity.json";
    public static final String DELETE_FILE_FIDELITY_PROFILI = "deleted_fidelity_profili.json";

    public static final String DELETE_FILE_CLIENTI = "deleted_clienti.json";
    public static final String DELETE_FILE_COMUNICAZIONI = "deleted_comunicazioni.json";
    public static final String DELETE_FILE_TAVOLI = "deleted_tavoli.json";
    public static final String DELETE_FILE_IVA = "deleted_iva.json";
    public static final String DELETE_FILE_VARIANTI = "deleted_varianti.json";
    public static final String DELETE_FILE_PUNTI_VENDITA = "deleted_negozi.json";
    public static final String DELETE_FILE_PRODOTTI = "deleted_prodotti.json";
    public static final String DELETE_FILE_PUNTI_CASSA = "deleted_casse.json";
    public static final String DELETE_FILE_UOM = "deleted_uom.json";
    public static final String DELETE_FILE_LISTINI = "deleted_listini.json";
    public static final String DELETE_FILE_CASSIERI = "deleted_cassieri.json";
    public static final String DELETE_FILE_AVS = "deleted_advs.json";
    public static final String DELETE_FILE_AVS_ROWS = "deleted_advs_rows.json";
    public static final String DELETE_FILE_AVS_SCEDULING = "deleted_advs_scheduling.json";
    public static final String DELETE_FILE_AVS_SCEDULING_ROWS = "deleted_advs_scheduling_rows.json";
    public static final String DELETE_FILE_SALE = "deleted_sale.json";
    public static final String DELETE_FILE_RAGGRUPPAMENTI = "deleted_raggruppamento_pulsanti.json";
    public static final String DELETE_FILE_PROMO_ARTICOLI = "deleted_promo_articles.json";
    public static final String DELETE_FILE_STP_PRODOTTI = "deleted_stp_prodotti.json";
    /**
     * Set on the first getInstance call and never reset, so every later call gets the same object.
     */
    private static FileManagerController instance;
    /**
     * Relative to getStorageBasePath, not to rootDir, so getImage800 lands outside the app's own
     * root folder.
     */
    private static final String BASE_800_DIR = "Documents/FiscalCore";
    /**
     * Ends in "/", so getImage800 returns a path that already has its trailing separator.
     */
    private static final String IMAGE_800_DIR = BASE_800_DIR + File.separator + "IMAGES/";
    /**
     * Only a folder name, not a path; each getter builds on it.
     */
    private final String rootDir;
    /**
     * Kept for the life of the singleton and used for the internal files dir, the resource name
     * and the logger.
     */
    private final Context _context;

    private FileManagerController(Context context){
        _context = context;
        // Read once, so the root folder name stays fixed for the life of the process.
        rootDir = context.getString(R.string.dirName);
    }

    /**
     * The context is used only on the first call; the arguments of later calls are ignored.
     */
    public static FileManagerController getInstance(Context context) {

        if(instance == null){
            instance = new FileManagerController(context);
        }
        return instance;
    }

    /**
     * Joins the folder from the matching getter with the matching zip name; for example
     * INCREMENTAL yields storage base + name + "/inc/inc-data.zip". FIRST_TIME puts its zip
     * directly in the root. A null argument makes the switch throw NullPointerException, so the
     * default branch is reached only by enum values added later.
     */
    public String getSyncZip(SyncData syncData) {
        String dir;
        switch (syncData){
            case FIRST_TIME:
                dir = getRootDir() + EXPORT_FIRST_FILE_DATA;
                break;
            case INCREMENTAL:
                dir = getIncDir() + EXPORT_INCREMENTAL_FILE_DATA;
                break;
            case FULL:
                dir = getFullDir() + EXPORT_FULL_FILE_DATA;
                break;
            default:
                dir = getRootDir() + EXPORT_FIRST_FILE_DATA;
        }
        return dir;
    }

    /**
     * Same mapping as getSyncZip without the file name; every result ends with a separator and
     * exists once the call returns, because the getters create it.
     */
    public String getSyncDir(SyncData syncData) {
        String dir;
        switch (syncData){
            case FIRST_TIME:
                dir = getRootDir();
                break;
            case INCREMENTAL:
                dir = getIncDir();
                break;
            case FULL:
                dir = getFullDir();
                break;
            default:
                dir = getRootDir();
        }
        return dir;
    }

    public String getNameDir(){
        return rootDir;
    }

    /**
     * mkdir creates only the last path segment and its result is ignored, so the parent must
     * already exist for the folder to appear; the getters ensure this by calling getRootDir first.
     */
    private void checkDirExist(String dir){
        File directory = new File(dir);
        if(!directory.exists()){
            directory.mkdir();
        }

    }

    /**
     * Shared external storage root with a trailing separator; everything under getRootDir is built
     * on it.
     */
    public String getStorageBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * App-private files directory; this is where moveFolderFromInternalStorage reads from.
     */
    public String getInternalStorageBasePath() {
        return _context.getFilesDir().toString() + File.separator;
    }

    /**
     * Copies the Sale, Advs, img-data and Documents folders from internal storage into the
     * external root; this method never removes the source files. Source folders that are missing
     * are skipped. It returns true unless something escapes the loop, because copyFile catches its
     * own errors, so one file failing to copy does not change the result.
     */
    public boolean moveFolderFromInternalStorage() {

        try {
            ArrayList<String> dirs = new ArrayList<>();
            dirs.add(SALE_DIR);
            dirs.add(ADVS_DIR);
            dirs.add(IMG_DIR);
            dirs.add(DOCUMENT_DIR);

            for (String dir : dirs){
                // Same layout as getApkDir plus the subfolder, for example filesDir + "/" + name +
                // "/Sale".
                String inputPath = getInternalStorageBasePath() + getNameDir() + File.separator + dir;
                // getRootDir already ends with a separator, so this path has a doubled separator;
                // java.io.File collapses it.
                String outputPath = getRootDir() + File.separator + dir;
                File source = new File(inputPath);

                if (source.exists()) {
                    // listFiles returns null if the folder cannot be read; the loop then throws,
                    // the catch logs it and the method returns false.
                    for (File file : source.listFiles()) {
                        // Only one level of subfolders is walked. An entry inside it that is
                        // itself a folder still goes to copyFile, where opening it as a file fails
                        // and is logged.
                        if(file.isDirectory()){
                            File sorgeInc = new File(outputPath);
                            if(!sorgeInc.exists()){
                                sorgeInc.mkdirs();
                            }
                            // Each file in a subfolder keeps its relative place:
                            // inputPath/sub/file is copied to outputPath/sub/file.
                            for (File files2 : file.listFiles()) {
                                copyFile(inputPath+  File.separator + file.getName() + File.separator , files2.getName(), outputPath +  File.separator + file.getName() + File.separator);
                            }
                        } else {
                            copyFile(inputPath, file.getName(), outputPath);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(_context).writeLog("ERRORE DURANTE IL MOVIMENTO DELLE CARTELLA " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies one file in 1 KB chunks, overwriting any file of the same name at the target. The
     * target folder is created with mkdirs, so missing parents are created too. Errors are logged
     * and never thrown, so callers cannot tell whether the copy succeeded.
     */
    private void copyFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        try {
            File sorage = new File(outputPath);
            if(!sorage.exists()){
                sorage.mkdirs();
            }

            in = new FileInputStream(inputPath + File.separator + inputFile);
            out = new FileOutputStream(outputPath + File.separator + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 only at end of stream; a shorter read writes only the bytes it got,
            // which is why write is passed read as the length.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);

            }
            // The close calls here cover the normal path. The finally block closes again on every
            // path; a second close on these file streams does no harm.
            in.close();

            out.flush();
            out.close();
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }

    }

    /**
     * Every subfolder getter calls this first, so the root exists before mkdir is asked to create
     * a child inside it.
     */
    public String getRootDir() {
        String dir = getStorageBasePath() + getNameDir() + File.separator;
        checkDirExist(dir);
        return dir;
    }

    /**
     * For example, this returns storage base + name + "/Documents/", with both folders created if
     * they were missing.
     */
    public String getDocumentDir() {
        String dir = getRootDir() + DOCUMENT_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getRicevutePosDir() {
        String dir = getRootDir() + RICEVUTE_POS_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getImgDir() {
        String dir = getRootDir() + IMG_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getLogsDir() {
        String dir = getRootDir() + LOG_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getIncDir() {
        String dir = getRootDir() + INC_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getFullDir() {
        String dir = getRootDir() + FULL_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getAdvsDir() {
        String dir = getRootDir() + ADVS_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getGDFEDir() {
        String dir = getRootDir() + GDFE_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getBackupDir() {
        String dir = getRootDir() + BACKUP_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getSaleDir() {
        String dir = getRootDir() + SALE_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    public String getContenitoriDir() {
        String dir = getRootDir() + CONTENITORI_DIR + File.separator;
        checkDirExist(dir);
        return dir;
    }

    /**
     * Internal-storage counterpart of the root. Unlike the external getters, it does not create
     * the folder.
     */
    public String getApkDir() {
        return _context.getFilesDir().toString() + File.separator + getNameDir() + File.separator;
    }

    /**
     * dir is taken relative to the root: an empty dir writes to the root, and a non-empty one is
     * created with a single mkdir, so a nested dir needs its parents to exist first. nameFile has
     * no extension, because ".json" is appended. A null dir throws here; the catch then returns
     * false.
     */
    public boolean saveJsonFromAssett(String dir, JSONObject jsonObject, String nameFile) {
        try {

            if(!dir.isEmpty()){
                File sub_dir = new File(getRootDir() + dir);
                if(!sub_dir.exists()){
                    sub_dir.mkdir();
                }
            }
            // For example, dir "Sale" and nameFile "jsSala3" give root + "Sale/jsSala3.json".
            String path = getRootDir() + (!dir.isEmpty() ? dir + File.separator : "") + nameFile + ".json";
            // saveJson reports failure through its return value and catches its own exceptions, so
            // this method returns that value.
            return saveJson(jsonObject, path);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes to root + "Sale/jsSala" + idSale + ".json", so id 7 gives jsSala7.json. A null object
     * returns false without touching the disk. The result comes from saveJsonFromAssett, which
     * catches its own exceptions, so this catch sees few of them.
     */
    public boolean saveJsonSale(JSONObject jsonObject, int idSale) {
        try {
            if(jsonObject != null) {
                return saveJsonFromAssett(SALE_DIR, jsonObject, "jsSala" + idSale);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(_context).writeLog("ERRORE DURANTE IL SALVATAGGIO DELLA CONFIGURAZIONE DELLA SALA - " + idSale + " | " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

    /**
     * Replaces the whole file with the compact JSON text. The parent folder must already exist,
     * because only the file is created here. Any failure, including a null object, returns false
     * instead of throwing.
     */
    public boolean saveJson(JSONObject jsonObject, String outputFile) {
        try {
            File file = new File(outputFile);
            Writer output = new BufferedWriter(new FileWriter(file));
            try {
                output.write(jsonObject.toString());
            } finally {
                output.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the last segment, IMAGES, is created by checkDirExist; Documents/FiscalCore must
     * already exist for the call to create it.
     */
    public String getImage800 (){
        String dir = getStorageBasePath() + IMAGE_800_DIR;
        checkDirExist(dir);
        return dir;
    }

    /**
     * Takes a full path, not one relative to the root. A missing file gives an empty JSONObject.
     * Content that cannot be parsed throws JSONException to the caller rather than returning an
     * empty object.
     */
    public JSONObject getJSon(String sdir) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        File file = new File(sdir);
        if(file.exists()) {
            String content = Utils.readJSONFileContent(file);
            jsonObject = new JSONObject(content);
        }
        return jsonObject;
    }

    /**
     * A file that is already absent counts as success. A folder is removed only if it is empty, as
     * File.delete requires, and any failure returns false.
     */
    public boolean delete(String file) {
        File fileDelete = new File(file);
        if(!fileDelete.exists()){
            return true;
        }
        return fileDelete.delete();
    }

    /**
     * Returns the context stored by the first getInstance call.
     */
    public Context getContext() {
        return _context;
    }
}
