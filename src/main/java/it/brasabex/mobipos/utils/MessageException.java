package it.brasabex.mobipos.utils;

import it.brasabex.mobipos.evalue.DialogType;

/**
 * Errore di validazione da mostrare all'operatore con MessageController, nel tipo dato.
 */
public class MessageException extends Exception {
    private final DialogType dialogType;

    public MessageException(String message) {
        this(message, DialogType.ERROR);
    }

    public MessageException(String message, DialogType dialogType) {
        super(message);
        this.dialogType = dialogType;
    }

    public DialogType getDialogType() {
        return dialogType;
    }
}
