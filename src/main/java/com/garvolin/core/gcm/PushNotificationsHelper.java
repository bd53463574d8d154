/*
 * Keeps one process-wide helper that gets a Google Cloud Messaging registration id, caches it in
 * private shared preferences, and sends it to the backend when it differs from the logged-in
 * user's stored token. The constructor drops the cached id when the app version code has changed,
 * then, unless CoreUtils.isRoboUnitTest() is true, checks Play services and either registers or
 * uploads the cached id. Registration and upload run on AsyncTasks, and their results are posted
 * on the default EventBus. regid is shared between the main thread and these background tasks.
 */
package com.garvolin.core.gcm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garvolin.core.Constants;
import com.garvolin.core.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnRegisteredToGoogleCloudMessagingEvent;
import com.garvolin.core.events.OnUpdatedTokenEvent;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class PushNotificationsHelper {

	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean VERBOSE = false;

	private static final boolean DEBUG_VERBOSE_ERROR = true;
	private static final boolean VERBOSE_ERROR = false;

	/**
	 * Set once by initialize; getRegistrationToken reads it, so initialize must run first.
	 */
	private static PushNotificationsHelper instance;

	private SharedPreferences preferencesGoogleCloudMessaging;

	private GoogleCloudMessaging gcm;
	private Application app;
	private String regid;

	/**
	 * Only the first call builds the helper; later calls are ignored, even with another
	 * Application.
	 */
	public static void initialize(Application app) {
		if(instance == null) {
			instance = new PushNotificationsHelper(app);
		}
	}
	private PushNotificationsHelper(Application app) {
		this.app = app;
		initGooglePlayServices();
	}

	private void initGooglePlayServices() {
		preferencesGoogleCloudMessaging = app.getSharedPreferences(Constants.PREFERENCES_GOOGLE_CLOUD_MESSAGING, Context.MODE_PRIVATE);

		// Falls back to 0 when nothing is stored, and currentVersion stays -1 if the package
		// lookup fails, so a first run (0 against a real version code) always clears and stores.
		int registeredVersion = preferencesGoogleCloudMessaging.getInt(Constants.PREFS_VERSION_CODE, 0);
		int currentVersion = -1;
		try {
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			currentVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// a stored registration id is dropped whenever the app version changes
		if (registeredVersion != currentVersion) {
			SharedPreferences.Editor editor = preferencesGoogleCloudMessaging.edit();
			editor.remove(Constants.PREFS_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID);
			// Saving the new version code means the id is cleared only once per version change.
			editor.putInt(Constants.PREFS_VERSION_CODE, currentVersion);
			editor.commit();
		}
		if (!CoreUtils.isRoboUnitTest()) {
			_checkOrRegisterPlayServices(app);
		}
	}

	public String getGoogleCloudMessagingRegistrationId() {
		// Returns an empty string when no id is cached, which _checkOrRegisterPlayServices treats
		// as not yet registered.
		return preferencesGoogleCloudMessaging.getString(Constants.PREFS_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID, "");
	}

	public void saveGoogleCloudMessagingRegistrationId(String registrationId) {
		preferencesGoogleCloudMessaging.edit().putString(Constants.PREFS_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID, registrationId).commit();
	}

	/**
	 * Returns true only when a background registration was started; it returns false when a cached
	 * id exists or when Play services are unavailable and a toast is shown.
	 */
	private boolean _checkOrRegisterPlayServices(Context context) {
		if (checkPlayServices(context)) {
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getGoogleCloudMessagingRegistrationId();
			if (regid == null || regid.equals("")) {
				registerInBackground(context);
				return true;
			} else {
				callUpdateTokenIfNecessary();
			}
		} else {
			ToastUtil.makeToastAndShow(context, R.string.google_play_services_error, Toast.LENGTH_LONG);
		}
		return false;
	}

	private void callUpdateTokenIfNecessary() {
		// Without a logged-in user nothing is uploaded; after a successful registration this
		// method runs again.
		if (BackendManager.hasLoggedIn()) {
			User currentUser = CorePrefsUtil.getLoggedInUser();

			String currentToken = currentUser.getPushNotificationToken();
			// The upload runs only when the user's saved token is missing or differs from regid.
			if ((currentToken == null) || !currentToken.equals(regid)) {
				new UpdateTokenTask().execute();
			}
		}
	}

	private class UpdateTokenTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return BackendManager.callUpdateToken(false, PushNotificationsHelper.this.regid);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			EventBus.getDefault().post(new OnUpdatedTokenEvent(result));
		}
	}

	private boolean checkPlayServices(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Any result code other than SUCCESS counts as unavailable.
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.isUserRecoverableError(resultCode);
			return false;
		}
		return true;
	}

	private void registerInBackground(final Context context) {
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				String msg;
				try {
					// Uses the application context if no instance was set before.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(app);
					}
					regid = gcm.register(Constants.GCM_SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// The id is saved only after register returns; an exception skips this line
					// and leaves regid as it was, which is empty because registration starts only
					// when no id is cached.
					saveGoogleCloudMessagingRegistrationId(regid);
				} catch (IOException e) {
					msg = "Error :" + e.getMessage();
				} catch (Exception e) {
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String s) {
				// Success is judged from regid, not from msg. A failed register leaves it empty,
				// so false is posted and no token upload is tried.
				if (regid != null && !regid.isEmpty()) {
					EventBus.getDefault().post(new OnRegisteredToGoogleCloudMessagingEvent(true));
					callUpdateTokenIfNecessary();
				} else {
					EventBus.getDefault().post(new OnRegisteredToGoogleCloudMessagingEvent(false));
				}
			}
		}.execute();
	}

	public static String getRegistrationToken(){
		return instance.getGoogleCloudMessagingRegistrationId();
	}
}
