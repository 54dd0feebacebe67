package com.velvovel.tapidroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Lets the user set the own phone number sent to the PC. The number is cleaned; when that
 * leaves nothing, the device's own number is used, as in SettingsActivity.
 */
public class PhoneNumberDialog {

	public static void Show(final Context context) {
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setText(Settings.OwnPhoneNumber);

		new AlertDialog.Builder(context)
			.setTitle(R.string.phonenumber_dialog_title)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String filteredPhoneNumber = CommonUtilities.CleanPhoneNumber(input.getText().toString());
					if (filteredPhoneNumber.equals("")) {
						filteredPhoneNumber = CommonUtilities.getOwnPhoneNumber(context);
					}
					Settings.OwnPhoneNumber = filteredPhoneNumber;
					Settings.Save(context);
					ApplicationManager.broadcastApplicationStatus(context);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
