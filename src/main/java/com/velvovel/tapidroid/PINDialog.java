/*
 * Opens a dialog whose numeric field is prefilled with the current PIN. On OK, a non-blank trimmed
 * entry replaces Settings.AccountPWD and is saved, and the application status is broadcast whether
 * or not the PIN changed.
 */
package com.velvovel.tapidroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Lets the user change the PIN that keys the encrypted messages. An empty field keeps the old
 * PIN.
 */
public class PINDialog {

	public static void Show(final Context context) {
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(Settings.AccountPWD);

		new AlertDialog.Builder(context)
			.setTitle(R.string.pin_dialog_title)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Trimmed first, so an entry of only spaces counts as empty.
					String newPIN = input.getText().toString().trim();
					if (newPIN.length() > 0) {
						Settings.AccountPWD = newPIN;
						Settings.Save(context);
					}
					// Sent even when nothing was saved, so listeners always get the current status
					// after OK.
					ApplicationManager.broadcastApplicationStatus(context);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
