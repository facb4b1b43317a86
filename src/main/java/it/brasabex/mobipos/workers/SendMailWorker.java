/*
 * Sends one email with its attachments over SMTP in the background and reports the outcome to an
 * optional callback. doInBackground builds the session from MailerController's digital-receipt
 * sender settings. The message is multipart: one text part plus one PDF part for each file path in
 * the Mail. The attachment files are deleted afterwards, whether sending worked or not. The
 * progress dialog comes from the caller; this class never shows it, and only retitles it before
 * sending and dismisses it afterwards.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MailerController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.mail.Mail;
import it.brasabex.mobipos.models.mail.MailSender;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class SendMailWorker extends AsyncTask<Void, Void, Boolean> {
    private final Mail mail;
    private final Context context;
    /**
     * Optional; when null, no dialog updates happen.
     */
    private final CustomProgressDialog pd;
    /**
     * Optional callback; when null the result is dropped.
     */
    private final IOperation iOperation;

    public SendMailWorker(Context context, CustomProgressDialog pd, Mail mail, IOperation iOperation) {
        this.mail = mail;
        this.context = context;
        this.iOperation = iOperation;
        this.pd = pd;
    }

    @Override
    public void onPreExecute(){
        super.onPreExecute();
        if(pd != null){
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.sendEmailLoading);
        }
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        final MailSender ms = MailerController.getMailSenderScontrinoDigitale();
        Properties props = new Properties();
        props.put("mail.smtp.host", ms.getSmtpServer());
        // For SSL senders, STARTTLS is enabled and an SSL socket factory is set on the same port
        // as SMTP.
        if(ms.isSsl()){
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        props.put("mail.smtp.socketFactory.port", ms.getSmtpPort());
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", ms.getSmtpPort());
        // Credentials come from this Authenticator, which the session asks for because
        // mail.smtp.auth is true.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(ms.getUsername(), ms.getPassword());
            }
        });
        Boolean res = null;
        try {
            // add handlers for main MIME types
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
            CommandMap.setDefaultCommandMap(mc);

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(ms.getFrom(), ms.getFromAlt()));
            Multipart multipart = new MimeMultipart();  //to create multiple body part....
            MimeBodyPart messageBodyPart = new MimeBodyPart(); //for text
            messageBodyPart.setText(mail.getMessage());
            message.setSubject(mail.getSubject());
            // setContent below replaces this plain-text body with the multipart, so the text
            // reaches the recipient only through the first body part.
            message.setText(mail.getMessage());
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(mail.getTo()));
            multipart.addBodyPart(messageBodyPart);

            // Every path is attached as application/pdf with base64 encoding, whatever the file's
            // actual type.
            for (String str: mail.getFiles()) {
                attachFile(new File(str), multipart); //for attachment//
            }
            message.setContent(multipart);
            Transport.send(message);

            res = true;
        } catch (IOException | MessagingException e) {
            MainLogger.getInstance(context).writeLog("Errore durante Invio email - " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            res = false;
        } finally {
            // Deletion runs on success and failure alike, so callers cannot reuse these files once
            // the worker starts; the result of File.delete is ignored.
            for (String str: mail.getFiles()) {
                new File(str).delete();
            }
        }
        // true after Transport.send returns, false after a logged IOException or
        // MessagingException.
        return res;
    }

    /**
     * Adds one attachment part to the given multipart with a fixed content type and transfer
     * encoding, so every file is labelled as a base64 PDF.
     */
    public void attachFile(File file, Multipart multipart) throws MessagingException, IOException
    {
        MimeBodyPart attachPart= new MimeBodyPart();
        attachPart.attachFile(file, "application/pdf", "base64");
        multipart.addBodyPart(attachPart);
    }

    @Override
    public void onPostExecute(Boolean res){
        if(pd != null)
            pd.dismiss();

        // Reports code 0 with the completed text on success, or -1 with the email error text on
        // failure.
        if(iOperation != null){
            if(res)
                iOperation.completeOperation(0, context.getString(R.string.completed));
            else iOperation.completeOperation(-1, context.getString(R.string.erroSendEmail));
        }
    }
}
