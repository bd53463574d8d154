package com.garvolin.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final boolean DEBUG_VERBOSE_ERROR = true;
    /**
     * Both flags are always false because of the literal false operand.
     */
    private static final boolean VERBOSE_ERROR = false & DEBUG_VERBOSE_ERROR;

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false & DEBUG_VERBOSE;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Extras are assumed present; any failure is caught below.
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Send-error and deleted messages are accepted but trigger no work.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Copies the same six keys as the job path, so NotificationChannelsHelper gets
                    // the same input on every API level.
                    Bundle bundle = new Bundle();
                    bundle.putString("storyId", extras.getString("storyId"));
                    bundle.putString("alert", extras.getString("alert"));
                    bundle.putString("type", extras.getString("type"));
                    bundle.putString("timestamp", extras.getString("timestamp"));
                    bundle.putString("booster", extras.getString("booster"));
                    bundle.putString("storyWinners", extras.getString("storyWinners"));

                    NotificationChannelsHelper.manageInputExtras(this, bundle);

                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the finally block always releases the wake
            // lock.
            Log.e("GarvoLin", "GcmIntentService - onHandleIntent - message not handled", e);
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
