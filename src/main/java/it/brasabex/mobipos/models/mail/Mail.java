/*
 * All four fields are final and are set only in the constructor. The attachment list is the
 * caller's own reference and is returned as is by getFiles, so a change made through either
 * reference is seen by both.
 */
package it.brasabex.mobipos.models.mail;

import java.util.ArrayList;

/**
 * A mail to send: recipient, subject, text and the paths of the files attached.
 */
public class Mail {
    private final String to;
    private final String subject;
    private final String message;
    /**
     * May be null or empty; this class does not check it.
     */
    private final ArrayList<String> files;

    public Mail(String to, String subject, String message, ArrayList<String> files) {
        this.to = to;
        this.subject = subject;
        this.message = message;
        this.files = files;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getFiles() {
        return files;
    }
}
