/*
 * Builds a mail-composition intent from a subject, body, recipient list and HTML flag held in
 * fields, then has the application start a mail activity with it. The public entry points sendTo,
 * shareText and shareWithParams each overwrite all four fields before calling composeMail, so
 * values set earlier through the setters do not survive them. The sharing paths wrap the given
 * text in paragraph tags and prepend it to a bundled template. The HTML flag then makes
 * composeMail turn that markup into styled text before attaching it.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;

public class PapyrusMailAgent extends PapyrusServiceAgent {

	public interface Delegate {
		void mailAgentDidComposeMail(PapyrusMailAgent mailAgent, boolean success);
	}
	
	// mutable attributes
	private String mSubject;
	private String mMessageBody;
	private boolean mHtmlMessage;
	private ArrayList<String> mRecipients;
	private Delegate mDelegate;
	
	/**
	 * Wraps each newline-separated line in its own paragraph element followed by a blank line, so
	 * "a\nb" gives "<p>a</p>\n\n<p>b</p>\n\n". Because split drops trailing empty strings, "a\n"
	 * yields a single paragraph. A null text would throw, so the caller checks first.
	 */
	private String getHtmlWithText(String text) {
		StringBuilder sb = new StringBuilder(512);
		
		for (String paragraph : text.split("\n")) {
			sb.append("<p>");
			sb.append(paragraph);
			sb.append("</p>");
			sb.append("\n\n");
		}
		
		return sb.toString();
	}
	
	private String getMessageBodyForSharingText(String text) {
		String messageBody = null;
		
		// The template is loaded even when text is null; if the template also comes back null, the
		// body stays null.
		messageBody = BKAssetManager.getStringWithContentsOfFile("BaseKit/sharing_mail_template.xhtml");
		
		if (text != null) {
			String html = getHtmlWithText(text);
			// The user's text goes before the template, and it stands alone when the template
			// could not be read.
			messageBody = (messageBody != null) ? html + messageBody : html;
		}
		
		return messageBody;
	}
	
	public void composeMail() {
		StringBuilder sb = new StringBuilder();
		
		// Recipients are joined with commas and no spaces to form the address part of the mailto
		// URI. A null list leaves it empty, giving a bare "mailto:".
		if (mRecipients != null) {
			for (String address : mRecipients) {
				if (sb.toString().length() > 0) {
					sb.append(",");
				}
				sb.append(address);
			}
		}
	
		Intent i = null;
		
		// Both branches build the same SENDTO intent and differ only in the extra text: styled
		// text parsed from the HTML body, or the raw string.
		if (isHtmlMessage()) {
			i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sb.toString()));
			// NEW_TASK is needed because the activity is started from the application context
			// rather than from an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_SUBJECT, mSubject);
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mMessageBody));
		} else {
			i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sb.toString()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_SUBJECT, mSubject);
			i.putExtra(Intent.EXTRA_TEXT, mMessageBody);
		}
		
		BaseKit.getApplication().startActivity(i);
	}
	
	public Delegate getDelegate() {
		return mDelegate;
	}
	
	public String getMessageBody() {
		return mMessageBody;
	}
	
	public ArrayList<String> getRecipients() {
		return mRecipients;
	}
	
	public String getSubject() {
		return mSubject;
	}
	
	public boolean isHtmlMessage() {
		return mHtmlMessage;
	}
	
	public void sendTo(ArrayList<String> mailList) {
		setSubject("");
		setMessageBody("");
		setHtmlMessage(false);
		setReceipients(mailList);
		composeMail();
	}
	
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public void setHtmlMessage(boolean htmlMessage) {
		mHtmlMessage = htmlMessage;
	}
	
	public void setMessageBody(String messageBody) {
		mMessageBody = messageBody;
	}
	
	public void setReceipients(ArrayList<String> recipients) {
		mRecipients = recipients;
	}
	
	public void setSubject(String subject) {
		mSubject = subject;
	}
	
	/**
	 * Recipients are cleared, so the mailto URI carries no address.
	 */
	public void shareText(String text) {
		setSubject(BKResources.getLocalizedString(R.string.msg_mail_001, "좋은 구절을 공유합니다."));
		setMessageBody(getMessageBodyForSharingText(text));
		setHtmlMessage(true);
		setReceipients(null);
		composeMail();
	}

	/**
	 * A missing "message" key leaves the body as the template alone, and a missing "title" gives a
	 * null subject.
	 */
	public void shareWithParams(HashMap<String, String> params) {
		String title = params.get("title");
		String body = params.get("message");
		setSubject(title);
		setMessageBody(getMessageBodyForSharingText(body));
		setHtmlMessage(true);
		setReceipients(null);
		composeMail();
	}

}
