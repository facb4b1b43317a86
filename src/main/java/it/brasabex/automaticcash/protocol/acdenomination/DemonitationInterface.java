package it.brasabex.automaticcash.protocol.acdenomination;

/**
 * A denomination as the drawer settings name it: value in cents, currency and setting name.
 */
public interface DemonitationInterface {
    int getValue();

    String getTypeValue();

    String getName();
}
