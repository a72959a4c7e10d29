package com.cynoria.guru;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A class to show dialog based on your condition. It is used to show Error
 * alert when internet is not present
 */
public class AlertDialogManager {

	/** 
	 * Function to display simple Alert Dialog
	 *
	 * @param context
	 *            - application context
	 *            
	 * @param title
	 *            - alert dialog title
	 *            
	 * @param msg
	 *            - message
	 *            
	 * @param status
	 *            - success/failure (used to set icon, or none if null)
	 * */
	public void showAlertDialog(Context context, String title, String msg,
			Boolean status) {
		// create() returns a dialog that is not yet shown, so title, message, icon and button must
		// be set before show().
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(msg);
		
		
		// status is a Boolean object so that null can mean no icon at all. true shows success and
		// false shows fail.
		if(status != null){
			// Setting alert dialog icon (or not) depending on success/failure
			alertDialog
					.setIcon((status) ? R.drawable.success : R.drawable.fail);
		}
		
		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			// The empty listener is enough, because pressing an AlertDialog button dismisses the
			// dialog by default.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} 
		}); 

		// Showing Alert Message
		alertDialog.show();

	}
}
