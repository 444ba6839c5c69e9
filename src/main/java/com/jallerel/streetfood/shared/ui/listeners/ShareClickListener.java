/*
 * Builds an ACTION_SEND intent from the stored fields on click and opens a chooser with the given
 * title, so the user picks the receiving app.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.view.View;

public class ShareClickListener implements View.OnClickListener
{
	private String title;
	private String text;
	private String subject;
	private String[] to;
	private String[] cc;

	public ShareClickListener(String title, String text, String subject,String[] to,String[] cc)
	{
		this.title = title;
		this.text = text;
		this.subject = subject;
		this.to = to;
		this.cc = cc;
	}

	@Override
	public void onClick(View view) {

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Each null field is left out of the intent rather than sent as an empty extra.
		if(text!=null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if(subject!=null) {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
		}
		if(to!=null) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if(cc!=null) {
			sendIntent.putExtra(Intent.EXTRA_CC, cc);
		}
		// Without recipients, the text/plain type lets any text-sharing app appear in the chooser.
		if(to==null) {
			sendIntent.setType("text/plain");
		}
		else {
			// With recipients given, offer e-mail clients only
			sendIntent.setType("message/rfc822");
		}

		view.getContext().startActivity(Intent.createChooser(sendIntent, title));
	}
}
