/*
 * Sends one HTML email through a given SMTP host, optionally with a single file added as an inline
 * related part. The body charset follows the default locale. Any failure while building or sending
 * is printed to standard output rather than thrown, so callers get no sign of success or failure.
 */
package com.miredor.fortigate;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class Mailer {
    public static void sendMail(String server, String address, String title, String message, File attachment) {
        String from = "SAfortigate";

        // prepare for charset
        String lang=new StringBuffer(String.valueOf(Locale.getDefault().getLanguage())).append("_").append(Locale.getDefault().getCountry()).toString();
        // This is the default for every locale except the two Chinese ones below; e.g. a default
        // locale of en_US gives lang "en_US" and keeps iso8859-1, while zh_TW switches to big5.
        String charset="iso8859-1";

        if (lang.equals("zh_TW")) charset="big5";
        if (lang.equals("zh_CN")) charset="gb2312";

        // Get JavaMail Session
        Properties properties = System.getProperties();

        // Specify the SMTP server
        properties.put("mail.smtp.host",server);
        // The properties passed here are the JVM-wide system properties with mail.smtp.host just
        // written into them, so that host setting stays in them after this method returns.
        Session mailSession   = Session.getDefaultInstance(properties, null);

        try {
            // init the mime_type message
            MimeMessage  mimeMessage    = new MimeMessage(mailSession);
            mimeMessage.setSubject(title);

            // set the mail attributes
            mimeMessage.setFrom(new InternetAddress(from));
            mimeMessage.setRecipient(Message.RecipientType.TO,new InternetAddress(address));

            // init the body information
            BodyPart body        = new MimeBodyPart();
            body.setContent(message,new StringBuffer("text/html;charset=").append(charset).toString());

            // The "related" subtype together with the Content-ID header below lets the HTML body
            // refer to the attached file as cid:inline1.
            MimeMultipart multi       =new MimeMultipart("related");
            multi.addBodyPart(body);

            // init the attached file
            if (attachment!=null) {
                body             =new MimeBodyPart();
                FileDataSource ds    =new FileDataSource(attachment);
                DataHandler dh   =new DataHandler(ds);

                body.setDataHandler(dh);
                body.setHeader("Content-ID","<inline1>");
                multi.addBodyPart(body);
            }

            // swift the body to the message
            mimeMessage.setContent(multi);

            //send the message
            Transport.send(mimeMessage);
        } catch (Exception e) {
            // Errors are only printed; the method returns normally either way.
            System.out.println("Unable to send mail: " + e);
        }

    }

}
