package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.mail.Mail;
import it.brasabex.mobipos.models.mail.MailSender;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.SendMailWorker;
import it.brasabex.mobipos.workers.banco.fiscal.AxonDownloadPdfScontrinoWorker;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends the digital receipt: its PDF is downloaded from the fiscal printer and mailed to the
 * customer from the digital-receipt sender account.
 */
public class MailerController {

    private static SharedPreferences preferences;

    /**
     * The SMTP account of the digital receipts, as the till's settings hold it (mail_smtp_server,
     * mail_smtp_port, mail_smtp_ssl, mail_username, mail_password, mail_from, mail_from_alt).
     */
    public static MailSender getMailSenderScontrinoDigitale() {
        return new MailSender(preferences.getString("mail_smtp_server", ""), preferences.getString("mail_smtp_port", "25"),
                preferences.getBoolean("mail_smtp_ssl", false), preferences.getString("mail_username", ""),
                preferences.getString("mail_password", ""), preferences.getString("mail_from", ""), preferences.getString("mail_from_alt", ""));
    }

    /**
     * Mails the receipt of itemDigitalVenban to its address; nuovo for a receipt just issued, else
     * a copy sent again. esito (may be null) gets 0 when sent, -1 otherwise.
     */
    public static void sendScontrinoDigitale(Context context, ModelPrinter modelPrinter, boolean showDialog, boolean nuovo, ItemDigitalVenban itemDigitalVenban, IOperation esito) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // a caller that gives the sale by its id alone: the sale is read from the database
        if (itemDigitalVenban.getVenban() == null) {
            Venban venban = DBHandler.getInstance(context).getVenbanByIdVenban(itemDigitalVenban.getIdVenban());
            if (venban != null)
                itemDigitalVenban = new ItemDigitalVenban(venban, itemDigitalVenban.getUniqueId(), itemDigitalVenban.getEmail());
        }
        String file = new File(context.getCacheDir(), "scontrino_" + itemDigitalVenban.getUniqueId() + ".pdf").getPath();
        ItemDigitalVenban scontrino = itemDigitalVenban;
        new AxonDownloadPdfScontrinoWorker(context, modelPrinter, scontrino, file, showDialog, (pd, pdf) -> {
            if (pdf == null) {
                if (pd != null)
                    pd.dismiss();
                if (esito != null)
                    esito.completeOperation(-1, context.getString(R.string.erroSendEmail));
                return;
            }
            ArrayList<String> files = new ArrayList<>();
            files.add(pdf.getPath());
            Mail mail = new Mail(scontrino.getEmail(), context.getString(nuovo ? R.string.pfScontrinoDigitale : R.string.copiaScontrinoDigitale),
                    context.getString(R.string.testoScontrinoDigitale), files);
            new SendMailWorker(context, pd, mail, esito).execute();
        }).execute();
    }
}
