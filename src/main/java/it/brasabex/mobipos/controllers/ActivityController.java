package it.brasabex.mobipos.controllers;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Passaggi tra le schermate e riavvio dei servizi di sfondo: un servizio che si chiude
 * (restartService dal suo onDestroy) viene annotato e riavviato; le schermate, al ritorno in primo
 * piano, riprovano con tryToRestartServices quelli non ancora ripartiti.
 */
public class ActivityController {

    private static final Set<Class<? extends Service>> servicesToRestart = new LinkedHashSet<>();

    /**
     * Apre la schermata e chiude quella corrente.
     */
    public static void goTo(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.finish();
    }

    public static void goTo(Activity activity, Class<? extends Activity> target) {
        goTo(activity, new Intent(activity, target));
    }

    /**
     * Una schermata va in pausa: i servizi restano attivi, nulla da fermare.
     */
    public static void onPauseApp() {
    }

    public static void restartService(Logger logger, Service service) {
        logger.writeLog("SERVIZIO " + service.getClass().getSimpleName() + " TERMINATO - RIAVVIO");
        synchronized (servicesToRestart) {
            servicesToRestart.add(service.getClass());
        }
        try {
            service.startService(new Intent(service, service.getClass()));
            synchronized (servicesToRestart) {
                servicesToRestart.remove(service.getClass());
            }
        } catch (Exception e) {
            logger.writeLog("RIAVVIO " + service.getClass().getSimpleName() + " NON RIUSCITO - " + e.getMessage());
        }
    }

    /**
     * Riavvia i servizi chiusi e non ancora ripartiti, se la postazione è configurata.
     */
    public static void tryToRestartServices(Context context, PuntoCassa puntoCassa, PuntoVendita puntoVendita, ActivationObject activationObject) {
        if (puntoCassa == null || puntoVendita == null || activationObject == null)
            return;
        synchronized (servicesToRestart) {
            for (Class<? extends Service> service : servicesToRestart)
                context.startService(new Intent(context, service));
            servicesToRestart.clear();
        }
    }
}
