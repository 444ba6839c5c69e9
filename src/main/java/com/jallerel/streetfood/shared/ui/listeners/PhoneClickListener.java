/*
 * Handles a click by dialling the stored number directly when the phone permission group is
 * granted, and otherwise by requesting those permissions instead of calling.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jallerel.streetfood.shared.utils.PermissionUtils;

public class PhoneClickListener implements View.OnClickListener
{
	private Activity activity;
	private String phoneNumber;

	public PhoneClickListener(Activity activity, String phoneNumber)
	{
		this.activity = activity;
		// Keeps digits only, so "+1 (555) 010-2" becomes "15550102"; a leading plus sign is
		// dropped too.
		this.phoneNumber = phoneNumber.replaceAll("[^\\d]","");
	}

	@Override
	public void onClick(View view) {

		if (PermissionUtils.isGroupPermissionGranted(activity, PermissionUtils.PERMISSIONS_PHONE)) {
			Intent call = new Intent(Intent.ACTION_CALL);
			call.setData(Uri.parse("tel:" + phoneNumber));
			activity.startActivity(call);
		}
		else {
			ActivityCompat.requestPermissions(activity,
					PermissionUtils.PERMISSIONS_PHONE,
					1001);
		}
	}
}
