/*
 * Groups two enums of snooze choices: kiosk values only snooze or unsnooze, while Deliverect
 * values give durations, end of day, unlimited or unsnooze.
 */
package it.brasabex.mobipos.models.estore.deliverect;

public class OutOfStock {
    public enum typeOfKioskOutOfStock {
       UNSNOOZE,
        SNOOZE
    }

    public enum typeOfDeliverectOutOfStock {
        ONE_HOUR,
        TWO_HOURS,
        FOUR_HOURS,
        SIX_HOURS,
        TWELVE_HOURS,
        TWENTYFOUR_HOURS,
        END_OF_DAY,
        UNLIMITED,
        UNSNOOZE
    }
}
