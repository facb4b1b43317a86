/*
 * Reads the device's banknote and coin modules from JSON and keeps each module's bag type as an
 * enum. Each bag is wrapped in its own module object.
 */
package it.brasabex.cimalibrary.model;

import it.brasabex.cimalibrary.evalue.BanknoteBagTypeEnum;
import it.brasabex.cimalibrary.evalue.CoinBagTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "device" object of the device info: its banknote and coin modules with the bag each has.
 */
public class DeviceInfo {
    private final BanknotesModule banknotesModule;
    private final CoinsModule coinsModule;

    public DeviceInfo(JSONObject obj) throws JSONException {
        // Throws JSONException if "banknotesModule" or its "bag" is absent; the bag text is mapped
        // through BanknoteBagTypeEnum.fromValue.
        banknotesModule = new BanknotesModule(BanknoteBagTypeEnum.fromValue(obj.getJSONObject("banknotesModule").getString("bag")));
        coinsModule = new CoinsModule(CoinBagTypeEnum.fromValue(obj.getJSONObject("coinsModule").getString("bag")));
    }

    public BanknotesModule getBanknotesModule() {
        return banknotesModule;
    }

    public CoinsModule getCoinsModule() {
        return coinsModule;
    }

    /**
     * The constructor is package-private, so these modules are created only by DeviceInfo or by
     * classes in this package.
     */
    public static class BanknotesModule {
        private final BanknoteBagTypeEnum bag;

        BanknotesModule(BanknoteBagTypeEnum bag) {
            this.bag = bag;
        }

        public BanknoteBagTypeEnum getBag() {
            return bag;
        }
    }

    /**
     * Like BanknotesModule, its package-private constructor keeps creation inside this package.
     */
    public static class CoinsModule {
        private final CoinBagTypeEnum bag;

        CoinsModule(CoinBagTypeEnum bag) {
            this.bag = bag;
        }

        public CoinBagTypeEnum getBag() {
            return bag;
        }
    }
}
