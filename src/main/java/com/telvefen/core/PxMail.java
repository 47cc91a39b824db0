/*
 * Sends HTML mail through the SMTP host given at construction. sendHtmlMessage builds a fresh mail
 * session and message, then buildHtml wraps the text in a page titled with the message subject.
 * sendPlainTextMessage wraps its text in PRE and sends it the same way.
 */
package com.telvefen.core;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class PxMail {
	private String m_strHost;
	private String m_strMailer;
	private boolean m_bDebug;

	/**
	 * Reads the subject back from msg, so setSubject must be called first. The subject and text
	 * are inserted without escaping.
	 */
	protected void buildHtml(String strText, Message msg)
			throws MessagingException, IOException {
		String strSubject = msg.getSubject();

		StringBuffer strContent = new StringBuffer();
		strContent.append("<HTML>\n");
		strContent.append("<HEAD>\n");
		strContent.append("<TITLE>\n");
		strContent.append(strSubject + "\n");
		strContent.append("</TITLE>\n");
		strContent.append("</HEAD>\n");
		strContent.append("<BODY>\n");
		strContent.append(strText);
		strContent.append("</BODY>\n");
		strContent.append("</HTML>\n");

		msg.setContent(strContent.toString(), "text/html");
	}

	public PxMail(String strMailHost) {
		init(strMailHost);
	}

	/**
	 * Debug is always switched on here, so each mail session built from this object prints its
	 * protocol trace.
	 */
	public void init(String strMailHost) {
		m_strHost = strMailHost;
		m_strMailer = "Telvefen";
		m_bDebug = true;
	}

	public void sendHtmlMessage(String strToAddress, String strFromAddress,
			String strSubject, String strText) throws Exception {
		// Session.getInstance builds a new session for each send instead of sharing the default
		// one.
		Properties cProps = new Properties();
		cProps.put("mail.smtp.host", m_strHost);

		// Get a mail session
		Session cSession = Session.getInstance(cProps, null);
		cSession.setDebug(m_bDebug);

		// create a message
		Message msg = new MimeMessage(cSession);

		msg.setFrom(new InternetAddress(strFromAddress));
		// "a@x;b@y" gives two TO addresses. A malformed part makes InternetAddress throw before
		// anything is sent.
		String[] astrRecipients = PxUtility.splitString(strToAddress, ";");
		InternetAddress[] aRecipientAddresses = new InternetAddress[astrRecipients.length];
		for (int i = 0; i < astrRecipients.length; i++) {
			aRecipientAddresses[i] = new InternetAddress(astrRecipients[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, aRecipientAddresses);
		msg.setSubject(strSubject);
		msg.setSentDate(new Date());

		buildHtml(strText, msg);

		// Associate our specific mailer
		msg.setHeader("X-Mailer", m_strMailer);

		// Send the message
		Transport.send(msg);
	}

	/**
	 * The text is not escaped, so characters such as < inside it are still read as markup.
	 */
	public void sendPlainTextMessage(String strToAddress,
			String strFromAddress, String strSubject, String strText)
			throws Exception {
		StringBuffer strHTML = new StringBuffer();

		strHTML.append("<PRE>");
		strHTML.append(strText);
		strHTML.append("</PRE>");

		sendHtmlMessage(strToAddress, strFromAddress, strSubject, strHTML
				.toString());
	}
}
