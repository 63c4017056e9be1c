/*
 * Gives no UI: onCreateView returns null, so this fragment adds no view to its container.
 */
package com.elvefen.faces.android.ui.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FriendSearchByQRCodeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}
}
