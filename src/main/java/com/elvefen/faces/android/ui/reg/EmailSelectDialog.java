/*
 * Builds a single-choice dialog from the device's accounts, then reports only the chosen row index
 * back to the host activity. Because only indexes cross over, the host must map an index back to
 * an address using the same list order this dialog builds.
 */
package com.elvefen.faces.android.ui.reg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;

import com.elvefen.faces.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the e-mail addresses of the accounts on the device, in the order the
 * sign-up screens list them. The hosting activity gives the current choice and takes the new one.
 */
public class EmailSelectDialog extends DialogFragment {

	public interface AlertPositiveListener {
		void onPositiveClick(int position);

		int getPosition();
	}

	private AlertPositiveListener mListener;

	private int mSelected;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity implements AlertPositiveListener.
		mListener = (AlertPositiveListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<String> emails = new ArrayList<String>();
		for (Account account : AccountManager.get(getActivity()).getAccounts()) {
			// Account names that aren't e-mail addresses are skipped, and repeats keep only their
			// first position, so two accounts with one address give one row.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
				emails.add(account.name);
			}
		}
		mSelected = mListener.getPosition();
		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(emails.toArray(new String[emails.size()]), mSelected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSelected = which;
							}
						})
				.setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reports the last tapped row, or the starting one if none was tapped;
						// Cancel has no listener and just closes the dialog.
						mListener.onPositiveClick(mSelected);
					}
				})
				.setNegativeButton(R.string.STRID_000_002, null)
				.create();
	}
}
