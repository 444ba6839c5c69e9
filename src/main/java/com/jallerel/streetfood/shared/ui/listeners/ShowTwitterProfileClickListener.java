/*
 * Opens a Twitter user's profile in the official app when it is installed, and otherwise falls
 * back to the inherited web-page click handling for the mobile profile URL.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

public class ShowTwitterProfileClickListener extends ShowWebPageClickListener implements View.OnClickListener
{
	private String userName;

	public ShowTwitterProfileClickListener(String userName)
	{
		super("https://mobile.twitter.com/"+userName);
		this.userName = userName;
	}

	@Override
	public void onClick(View view) {


		try
		{
			// Used only as a probe: it throws NameNotFoundException when the app is absent, which
			// sends control to the fallback.
			view.getContext().getPackageManager().getPackageInfo("com.twitter.android", 0 );

			Intent intent = new Intent();
			intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
			intent.putExtra("screen_name",userName);
			view.getContext().startActivity(intent);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			super.onClick(view);
		}
	}
}
