package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;

/**
 * Single-choice dialog over the local profile names. It reports the checked row to the host
 * activity.
 */
public class FriendAddByProfileAltertDialog extends DialogFragment {

	
	private static final String TAG = FriendAddByProfileAltertDialog.class.getSimpleName();	
	private UserInvitationReceivedProfile userInvitationReceivedProfile;	
	private ArrayList<String> mProfileNameList;
    AlertPositiveListener alertPositiveListener;

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. The
	 * callback passes the position of the checked item.
	 */
	interface AlertPositiveListener {
		void onPositiveClick(int position);

	}
	
	  /* Called when the DialogFragment is attached to its parent Activity. */
    @Override
    public void onAttach(Activity activity) {
    	// The cast fails fast at attach time, so a host without the callback breaks on open and
    	// not on the first click.
    	super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AlertPositiveListener so we can send events to the host
        	alertPositiveListener = (AlertPositiveListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AlertPositiveListener");
        }
    }

	/*
	 * The system calls this only when creating the layout in a dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Print.i(TAG, "[casey] >>>>>> onCreateDialog() start !!! ");
		
		// The "position" argument is required; it becomes the initially checked row. If it is not
		// a valid row, no row appears checked.
		int intValue = this.getArguments().getInt("position");
		int profileSize = NIMProfileManager.getInstance().getAllLocalProfiles().size();
		
		Print.i(TAG, "[casey] >>>>>> onCreateDialog() profileSize= " + profileSize);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.STRID_079_002);
		
		// The array is sized from one fetch, and the loop fetches the profile list again on every
		// pass. If the list grows in between, the write goes past the array end.
		String setProfileName[] = new String[profileSize];
		int checkItem = intValue;		
		
		for(int i = 0; i< NIMProfileManager.getInstance().getAllLocalProfiles().size(); i++){
			MyProfile mProfile = NIMProfileManager.getInstance().getAllLocalProfiles().get(i);
			String profileName = mProfile.getName();
			Print.i(TAG, "[casey] >>>>>> onCreateDialog() profileName= " + profileName);
			setProfileName[i] = profileName;
		}
		
		builder.setSingleChoiceItems(setProfileName, checkItem, null);
				
		builder.setPositiveButton(R.string.STRID_000_041, positiveListener);

		return builder.create();
	}
	
    DialogInterface.OnClickListener positiveListener =
    		new DialogInterface.OnClickListener() {
            /* Notify the host activity of Alert Dialog's positive action. */
        	@Override
        	public void onClick(DialogInterface dialog, int which) {        		
        		ListView selectListView = ((AlertDialog) dialog).getListView();
        		// Returns ListView.INVALID_POSITION (-1) when nothing is checked, and that value
        		// is passed to the host unchanged.
        		int checkedItemPosition = selectListView.getCheckedItemPosition();
        		alertPositiveListener.onPositiveClick(checkedItemPosition);        		
        	}        	
        };
}
