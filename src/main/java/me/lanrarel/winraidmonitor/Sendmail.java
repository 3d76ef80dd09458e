/*
 * Holds SMTP host, port and optional SSL as JavaMail properties, and credentials as plain fields,
 * then builds a fresh session from them on every send to deliver one plain-text message.
 * Configuration calls must happen before send, because send reads the properties and credentials
 * only at that moment. Any MessagingException is rethrown as an IOException that wraps it.
 */
package me.lanrarel.winraidmonitor;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail through an SMTP server with JavaMail.
 */
public class Sendmail {
	
	private Properties props = new Properties();
	private String from, to, subject;
	private boolean debug;
	private String user, pass;
	
	public Sendmail(String host, int port, String from, String to, String subject, boolean debug) {
		props.put("mail.smtp.host", host);
		// JavaMail reads properties as strings, so the int port is stored in text form.
		props.put("mail.smtp.port", String.valueOf(port));
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.debug = debug;
	}
	
	public void useSSL(boolean ssl) {
		// Each call replaces the earlier value, so a later useSSL(false) turns SSL off again.
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
	}
	
	/**
	 * Until this is called, user and pass stay null, and send passes them on unchanged.
	 */
	public void useAuth(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}
	
	public void send(String text) throws IOException {
		Session session = Session.getInstance(props);
		session.setDebug(debug);
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// InternetAddress.parse accepts a comma-separated list, so to may name several
			// recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject);
			msg.setText(text);
			Transport.send(msg, user, pass);
		}
		catch (MessagingException ex) { throw new IOException(ex); }
	}
}
