/*
 * SafeMoney drawer configuration that pairs the shared password with a user name taken from the
 * constructor; the user name field is final and has only a getter.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class SafeMoneyConfiguration extends AbstractDrawerConfiguration {

    private final String userName;

    public SafeMoneyConfiguration(ModelloCassetto modelloCassetto, String ip, String password, String userName, int functionDrawer, int usaAltroDrawerIndex) {
        super(modelloCassetto, ip, password, functionDrawer, usaAltroDrawerIndex);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
