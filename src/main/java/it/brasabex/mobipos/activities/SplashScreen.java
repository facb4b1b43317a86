package it.brasabex.mobipos.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

/**
 * Avvio dell'app: rilegge l'attivazione dal database e apre l'attivazione finché la postazione non
 * è attivata, altrimenti il login. Vi si torna dopo l'attivazione, un ripristino o la
 * cancellazione dei dati.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainLogger.getInstance(this).writeVersion();
        ActivationObject ao = MobiPOSApplication.resetAo(this);
        MobiPOSApplication.resetPc(this);
        MobiPOSApplication.resetPv(this);
        Intent next = ao == null ? new Intent(this, ActivationActivity.class)
                : new Intent().setClassName(this, "it.brasabex.mobipos.activities.LoginActivity");
        ActivityController.goTo(this, next);
    }
}
