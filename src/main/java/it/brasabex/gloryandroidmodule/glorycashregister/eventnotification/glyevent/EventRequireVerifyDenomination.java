package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

/**
 * The drawer asks to verify the rolls of some denominations.
 */
public class EventRequireVerifyDenomination extends GlyEvent {
}
