/*
 * Launches the Google sign-in screen as soon as it is created and passes the outcome back to the
 * activity that started it. onCreate builds the shared client through GoogleAccountManager and
 * starts the sign-in intent. onActivityResult turns the reply into a GoogleSignInResult and lets
 * GoogleAccountManager store it. It then finishes with RESULT_OK plus account, type and token
 * extras, or with RESULT_CANCELED.
 */
package com.elvefen.faces.android.sso.google;

import android.content.Intent;
import android.os.Bundle;

import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class GoogleSigninActivity extends BaseActivity {
	private static final String TAG = GoogleSigninActivity.class.getSimpleName();
	
	/**
	 * Matched in onActivityResult to pick out the sign-in reply.
	 */
	private static final int RC_SIGN_IN_CODE = 9001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		signinGoogle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Print.d(TAG, "requestCode : " + requestCode + " resultCode "+ resultCode);
		// Results with any other request code are ignored and the activity stays open.
		if (requestCode == RC_SIGN_IN_CODE) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A null result cancels and finishes before getStatus would be called on it.
			if (result == null) {
				this.setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Print.d(TAG, "Does get auth success? " + result.getStatus().isSuccess());
			handleSignInResult(result);
		}
	}
	
	private void signinGoogle() {
		GoogleAccountManager.getInstance().buildGoogleAPIClient();
		Intent intent = Auth.GoogleSignInApi.getSignInIntent(GoogleAccountManager.getInstance().getGoogleApiClient());
		startActivityForResult(intent, RC_SIGN_IN_CODE);
	}
	
	private void handleSignInResult(GoogleSignInResult result) {
		// The getters below cannot hit a missing account, because handleSignInResult returns true
		// only after checking both getSignInAccount() and getAccount().
		if (GoogleAccountManager.getInstance().handleSignInResult(result)) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("key.sso.account", result.getSignInAccount().getAccount().name);
			resultIntent.putExtra("key.sso.type", "google");
			resultIntent.putExtra("key.sso.token", result.getSignInAccount().getIdToken());
			this.setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			this.setResult(RESULT_CANCELED);
			finish();
		}
	}
}
