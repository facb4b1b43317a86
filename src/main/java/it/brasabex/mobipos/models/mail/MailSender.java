/*
 * Holds the SMTP connection settings and the two sender addresses. All are final, set once in the
 * constructor and read back only through getters.
 */
package it.brasabex.mobipos.models.mail;

/**
 * The SMTP account that mails are sent from.
 */
public class MailSender {
    private final String smtpServer;
    /**
     * The port is kept as a string, so it is passed on without parsing or range checks.
     */
    private final String smtpPort;
    /**
     * This class only stores the SSL flag; connecting is left to the code that reads it.
     */
    private final boolean ssl;
    private final String username;
    private final String password;
    /**
     * Two sender addresses are kept; choosing between them is left to the code that reads them.
     */
    private final String from;
    private final String fromAlt;

    public MailSender(String smtpServer, String smtpPort, boolean ssl, String username, String password, String from, String fromAlt) {
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
        this.ssl = ssl;
        this.username = username;
        this.password = password;
        this.from = from;
        this.fromAlt = fromAlt;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFrom() {
        return from;
    }

    public String getFromAlt() {
        return fromAlt;
    }
}
