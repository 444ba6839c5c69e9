/*
 * Click listener that opens its fixed URL with ACTION_VIEW from the clicked view's context, so any
 * app that handles the URL's scheme can show it.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class ShowWebPageClickListener implements View.OnClickListener
{
	private String url;

	public ShowWebPageClickListener(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View view) {
		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
