/*
 * Keeps one process-wide GoogleApiClient set up for sign-in with an ID token, email and the
 * YOUTUBE_SCOPE scope, and wraps sign-out, revoke and silent sign-in around it.
 * buildGoogleAPIClient must run before signOut, revokeAccess or silentSignInForText, because those
 * use the client without a null check; silentSignIn builds the client itself when it is missing.
 * signOut and silentSignInForText hold back their request until the connection callback fires.
 * silentSignIn either returns an immediate result or passes the pending result to the caller's
 * callback. handleSignInResult copies a successful account into the app config under the key.sso.*
 * keys.
 */
package com.elvefen.faces.android.sso.google;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class GoogleAccountManager {
	
	private static final String TAG = GoogleAccountManager.class.getSimpleName();
	
	/**
	 * Requested as an extra OAuth scope in buildGoogleAPIClient.
	 */
	public static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
	
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static GoogleAccountManager mInstance = new GoogleAccountManager();
	/**
	 * Null until buildGoogleAPIClient runs; after that the same client is reused for the life of
	 * the process.
	 */
	private GoogleApiClient  mGoogleApiClient;
	private Map<Integer, Command> mRequestCommandMap = new HashMap<Integer, Command>();
	
	public static GoogleAccountManager getInstance() {
		return mInstance;
	}
	
	public void buildGoogleAPIClient() {
		Print.d(TAG, "buildGoogleAPIClient");
		// Returning early means repeated calls, such as one per GoogleSigninActivity launch, keep
		// the first client and its failure listener instead of adding new ones.
		if (mGoogleApiClient != null) return;
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope(YOUTUBE_SCOPE))
				.requestIdToken("YOUR_GOOGLE_CLIENT_ID")
				.requestEmail()
				.build();
		
		// Uses the application-wide Freepp.context rather than an activity, so the client can
		// outlive any screen; build() does not connect, so callers call connect() themselves.
		mGoogleApiClient = new GoogleApiClient.Builder(Freepp.context)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		
		// Failures are only logged and no caller is told, so a deferred signOut or
		// silentSignInForText request does not run when connecting fails.
		mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
				Print.d(TAG, "The error message is : " + connectionResult.getErrorMessage());
			}
		});
	}
	
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}
	
	/**
	 * Connects first and signs out only from onConnected; each call registers a listener that
	 * removes itself once it has run.
	 */
	public void signOut(final ResultCallback<Status> resultCallback) {
		mGoogleApiClient.connect();
		// GoogleApiClient calls onConnected at once when a callback is registered on an already
		// connected client, so the sign-out still happens on a second call.
		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
				mGoogleApiClient.unregisterConnectionCallbacks(this);
				if (mGoogleApiClient.isConnected()) {
					Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(resultCallback);
				}
			}
			
			@Override
			public void onConnectionSuspended(int i) {
				Print.d(TAG, "Google API Client Connection Suspended");
			}
		});
	}
	
	/**
	 * Makes no connect call of its own, so the client must already have been built.
	 */
	public void revokeAccess(ResultCallback<Status> resultCallback) {
		Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(resultCallback);
	}
	
	/**
	 * Returns the result directly when the API already has one (opr.isDone); otherwise it returns
	 * null and delivers the result later through asyncCallback, so callers must handle both paths.
	 */
	public  GoogleSignInResult silentSignIn(ResultCallback<GoogleSignInResult> asyncCallback) {
		Print.d(TAG, "silentSignIn");
		if (mGoogleApiClient != null) {
			// connect() does nothing when the client is already connected or connecting, so
			// calling it on every silentSignIn does not reopen the connection.
			mGoogleApiClient.connect();
		} else {
			Print.d(TAG, "silentSignIn: mGoogleApiClient is null, do buildGoogleAPIClient.");
			// Builds the client when none exists, then connects it.
			buildGoogleAPIClient();
			mGoogleApiClient.connect();
		}
			
		OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
		if (opr.isDone()) {
			Print.d("refreshIdToken", "opr.isDone");
			return opr.get();
		} else {
			Print.d("refreshIdToken", "opr onResult");
			opr.setResultCallback(asyncCallback);
		}
		
		// Null here means the result is still pending, not that sign-in failed.
		return null;
	}
	
	/**
	 * Like signOut, waits for onConnected before asking, with a listener that removes itself once
	 * it has run.
	 */
	public void silentSignInForText(final ResultCallback<GoogleSignInResult> asyncCallback) {
		mGoogleApiClient.connect();
		mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
				mGoogleApiClient.unregisterConnectionCallbacks(this);
				if (mGoogleApiClient.isConnected()) {
					// The result reaches only asyncCallback; unlike silentSignIn, nothing is
					// returned synchronously.
					Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(asyncCallback);
				}
			}
			
			@Override
			public void onConnectionSuspended(int i) {
				Print.d(TAG, "Google API Client Connection Suspended");
			}
		});
	}
	
	/**
	 * Returns true only when the result succeeded and carries both an account and its Account
	 * object. A null or failed result leaves the stored values untouched.
	 */
	public boolean handleSignInResult(GoogleSignInResult result) {
		if (result != null && result.isSuccess() && result.getSignInAccount() != null
				&& result.getSignInAccount().getAccount() != null) {
			Freepp.getConfig().put("key.sso.account", result.getSignInAccount().getAccount().name);
			Freepp.getConfig().put("key.sso.type", "google");
			Freepp.getConfig().put("key.sso.token", result.getSignInAccount().getIdToken());
			Freepp.getConfig().put("key.sso.openid", result.getSignInAccount().getId());
			return true;
		}
		return false;
	}
}
