package it.brasabex.mobipos.controllers;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.mobipos.loggers.GenerazioneCouponsLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.coupons.IntestazioneConfigurazione;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.StringAlignUtils;

/**
 * Gestione dei coupon da stampare a fine vendita: il cloud invia le regole di generazione
 * (oggetto "generazioneCoupon"), divise fra clienti sconosciuti e fidelizzati; la cassa le tiene
 * in coda, serializzate su file, e ne consuma una per ogni scontrino che raggiunge la spesa minima.
 */
public class CouponsController {

    public enum CouponUsers {
        UNKNOWN("couponsUnknownUsers"), FIDELITY("couponsFidelityUsers");

        //chiave dell'array dei coupon nel JSON scambiato con il cloud
        private final String key;

        CouponUsers(String key) {
            this.key = key;
        }
    }

    private static final String FILE_NAME = "coupons.ser";

    private static HashMap<CouponUsers, ArrayList<CouponRegolaGenerazione>> coupons;

    public static synchronized void initialize() {
        coupons = new HashMap<>();
        for (CouponUsers u : CouponUsers.values())
            coupons.put(u, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public static synchronized void unserialize(Context context) throws Exception {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists())
            return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            coupons = (HashMap<CouponUsers, ArrayList<CouponRegolaGenerazione>>) in.readObject();
        }
    }

    private static synchronized void serialize(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(coupons);
        } catch (Exception e) {
            GenerazioneCouponsLogger.getInstance(context).writeLog("Error during serialize coupons -> " + e.getMessage());
        }
    }

    private static ArrayList<CouponRegolaGenerazione> getCoupons(CouponUsers users) {
        if (coupons == null)
            initialize();
        return coupons.get(users);
    }

    //la regola è valida se oggi cade fra from e to (date yyyy-MM-dd o yyyy-MM-dd HH:mm:ss, vuote = senza limite)
    private static boolean isValid(CouponRegolaGenerazione c) {
        String now = DateController.internToday();
        if (c.getFrom() != null && !c.getFrom().isEmpty() && now.compareTo(c.getFrom()) < 0)
            return false;
        if (c.getTo() == null || c.getTo().isEmpty())
            return true;
        return now.compareTo(c.getTo().length() == 10 ? c.getTo() + " 23:59:59" : c.getTo()) <= 0;
    }

    /**
     * I codici dei coupon in coda per il tipo di cliente, da far verificare al cloud; con soloValidi
     * restano fuori quelli fuori dal periodo di validità.
     */
    public static synchronized JSONArray getCouponsToCheck(boolean soloValidi, CouponUsers users, Context context) {
        JSONArray array = new JSONArray();
        for (CouponRegolaGenerazione c : getCoupons(users))
            if (!soloValidi || isValid(c))
                array.put(c.getCodice());
        return array;
    }

    /**
     * Toglie dalle code i coupon scaduti e quelli che il cloud non conferma più: per ogni tipo di
     * cliente il cloud rimanda nella sua chiave i coupon ancora validi.
     */
    public static synchronized void removeExpiredCoupons(JSONObject generazioneCoupon, Context context) throws Exception {
        for (CouponUsers u : CouponUsers.values()) {
            JSONArray confermati = generazioneCoupon.optJSONArray(u.key);
            ArrayList<String> codici = new ArrayList<>();
            for (int i = 0; confermati != null && i < confermati.length(); i++)
                codici.add(confermati.getJSONObject(i).getString("codice"));
            Iterator<CouponRegolaGenerazione> it = getCoupons(u).iterator();
            while (it.hasNext()) {
                CouponRegolaGenerazione c = it.next();
                if (!isValid(c) || (confermati != null && !codici.contains(c.getCodice()))) {
                    GenerazioneCouponsLogger.getInstance(context).writeLog("Remove expired coupon " + c.getCodice() + " " + u);
                    it.remove();
                }
            }
        }
        serialize(context);
    }

    /**
     * Mette in coda le regole ricevute dal cloud che non sono già presenti.
     */
    public static synchronized void enqueueNewCoupons(JSONObject generazioneCoupon, Context context) throws Exception {
        Gson gson = new Gson();
        for (CouponUsers u : CouponUsers.values()) {
            JSONArray nuovi = generazioneCoupon.optJSONArray(u.key);
            for (int i = 0; nuovi != null && i < nuovi.length(); i++) {
                CouponRegolaGenerazione c = gson.fromJson(nuovi.getJSONObject(i).toString(), CouponRegolaGenerazione.class);
                if (findCoupon(u, c.getCodice()) == null) {
                    getCoupons(u).add(c);
                    GenerazioneCouponsLogger.getInstance(context).writeLog("Enqueue coupon " + c.getCodice() + " " + u);
                }
            }
        }
        serialize(context);
    }

    private static CouponRegolaGenerazione findCoupon(CouponUsers users, String codice) {
        for (CouponRegolaGenerazione c : getCoupons(users))
            if (c.getCodice() != null && c.getCodice().equals(codice))
                return c;
        return null;
    }

    /**
     * Il primo coupon in coda per il tipo di cliente che la vendita può ricevere: valido oggi, con
     * spesa minima raggiunta dal totale e, se riservato ai fidelizzati, solo per un cliente fidelity.
     * Null se nessuno.
     */
    public static synchronized CouponRegolaGenerazione getNextCouponCodeByType(Context context, double totale, CouponUsers users, ActivationObject ao) {
        for (CouponRegolaGenerazione c : getCoupons(users)) {
            if (isValid(c) && totale >= c.getSpesaMinimaCoupon() && (!c.isUsaSoloFidelizzati() || users == CouponUsers.FIDELITY))
                return c;
        }
        return null;
    }

    /**
     * Toglie dalla coda il coupon stampato, così non viene consegnato di nuovo.
     */
    public static synchronized void removeCoupon(Context context, CouponRegolaGenerazione coupon, CouponUsers users) {
        CouponRegolaGenerazione c = findCoupon(users, coupon.getCodice());
        if (c != null) {
            getCoupons(users).remove(c);
            GenerazioneCouponsLogger.getInstance(context).writeLog("Coupon " + c.getCodice() + " printed " + users);
            serialize(context);
        }
    }

    public static StringAlignUtils.Alignment getAlignementCoupon(int align) {
        switch (align) {
            case IntestazioneConfigurazione.ALIGN_LEFT:
                return StringAlignUtils.Alignment.LEFT;
            case IntestazioneConfigurazione.ALIGN_RIGHT:
                return StringAlignUtils.Alignment.RIGHT;
            default:
                return StringAlignUtils.Alignment.CENTER;
        }
    }

    public static WritePrinterParams.Alignment getAlignementCouponWritePrinterParams(int align) {
        switch (align) {
            case IntestazioneConfigurazione.ALIGN_LEFT:
                return WritePrinterParams.Alignment.START;
            case IntestazioneConfigurazione.ALIGN_RIGHT:
                return WritePrinterParams.Alignment.END;
            default:
                return WritePrinterParams.Alignment.CENTER;
        }
    }
}
