/*
 * Shows a password prompt dialog and reports the result through OnDoneButtonListener.donepress,
 * with button code 0 for OK and 1 for Cancel. If setGoodPassword was given a non-null value, OK
 * accepts only an exact match; a mismatch shows an error alert and leaves the dialog open. With no
 * expected password set, OK passes on whatever was typed. The soft keyboard is forced open when
 * the dialog is built and hidden before each dismiss.
 */
package com.garnofen.android.handbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordDialog extends Dialog implements
		android.view.View.OnClickListener {

	Button okButton;
	Button cancelButton;
	private OnDoneButtonListener onDonePressListener;
	Context parentContext;
	String goodpassword;

	public interface OnDoneButtonListener {
		/**
		 * buttonPressed is 0 for OK and 1 for Cancel. On Cancel, newValue is always the empty
		 * string.
		 */
		abstract void donepress(String newValue, int buttonPressed);
	}

	public PasswordDialog(Context context) {

		super(context);
		parentContext = context;
		this.onDonePressListener = null;
		goodpassword = null;
		setContentView(R.layout.passworddialog);
		okButton = (Button) this.findViewById(R.id.btnOK);
		okButton.setOnClickListener(this);

		cancelButton = (Button) this.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);

		EditText passwordvalueedit = (EditText) this.findViewById(R.id.editPassword);

		InputMethodManager mgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// This forces the keyboard open as soon as the dialog is constructed, before it is shown.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		passwordvalueedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View passwordvalueedit, boolean hasFocus) {
				if (hasFocus == true) {
					// Keeps the keyboard visible for as long as the password field holds focus.
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	public void setDoneListener(OnDoneButtonListener onDonePressListenerIn) {
		this.onDonePressListener = onDonePressListenerIn;
	}

	public void setPasswordPrompt(String s) {
		TextView labelEnterPassword = (TextView) findViewById(R.id.labelEnterPassword);
		labelEnterPassword.setText(s);
	}

	/**
	 * Passing null turns checking off, so any input is accepted.
	 */
	public void setGoodPassword(String goodpassword) {
		this.goodpassword = goodpassword;
	}

	public void onClick(View v) {
		EditText passwordvalueedit = (EditText) findViewById(R.id.editPassword);
		String newvalue;
		newvalue = passwordvalueedit.getText().toString();
		InputMethodManager mgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (v == okButton) {

			if (goodpassword != null) {
				// The comparison is exact and case-sensitive, so "Abc" does not match "abc".
				if (goodpassword.equals(newvalue)) {
					if (this.onDonePressListener != null) {
						// The listener runs before the keyboard is hidden and the dialog is
						// dismissed.
						this.onDonePressListener.donepress(newvalue, 0);
					}
					mgr.hideSoftInputFromWindow(
							passwordvalueedit.getWindowToken(), 0);
					PasswordDialog.this.dismiss();
				} else {

					// The password dialog stays open so the user can retry. The alert's button
					// only closes the alert.
					new AlertDialog.Builder(parentContext)
							.setTitle("Error")
							.setMessage("The Password you entered was incorrect.")

							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg,
												int sumthin) {
										}
									}).show();

				}
			} else {
				if (this.onDonePressListener != null) {
					this.onDonePressListener.donepress(newvalue, 0);
				}
				mgr.hideSoftInputFromWindow(passwordvalueedit.getWindowToken(),
						0);
				PasswordDialog.this.dismiss();
			}
		} else if (v == cancelButton) {
			if (this.onDonePressListener != null) {
				this.onDonePressListener.donepress("", 1);
			}
			mgr.hideSoftInputFromWindow(passwordvalueedit.getWindowToken(), 0);
			PasswordDialog.this.dismiss();
		}
	}
}
