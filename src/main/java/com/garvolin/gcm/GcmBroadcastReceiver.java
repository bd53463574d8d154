/*
 * Receives incoming GCM broadcasts and passes each message on for processing. On Lollipop and
 * later it copies the message's known extras into a JobScheduler job run by GcmJobService, and on
 * older versions it starts GcmIntentService with a wake lock held through
 * WakefulBroadcastReceiver. Job ids come from a static counter that is moved past any jobs still
 * pending.
 */
package com.garvolin.gcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    /**
     * Evaluates to false whatever DEBUG_VERBOSE_ERROR holds.
     */
    private static final boolean VERBOSE_ERROR = false & DEBUG_VERBOSE_ERROR;

    /**
     * Static, so it starts at 0 in each new process; scheduleJob moves it past pending job ids
     * before each use.
     */
    private static int mJobId;

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcmInstance = GoogleCloudMessaging.getInstance(context);
        String messageType = gcmInstance.getMessageType(intent);

        Log.i("GarvoLin", "GcmBroadcastReceiver  - onReceive - type= " + (messageType == null ? "NULL" : messageType) + ", version= " + Build.VERSION.SDK_INT);

        // JobScheduler exists only from Lollipop on, so older devices take the wakeful-service
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("GarvoLin", "GcmBroadcastReceiver  - onReceive - >=Lollipop");
            scheduleJob(context, intent);
        } else {
            Log.i("GarvoLin", "GcmBroadcastReceiver  - onReceive - <Lollipop");
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            // Reports success for the broadcast once the service has been handed the intent.
            setResultCode(Activity.RESULT_OK);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleJob(Context context, Intent intent) {
        ComponentName serviceName = new ComponentName(context, GcmJobService.class);
        // Jobs scheduled before the process restarted may still be pending: their ids are not reused
        for (JobInfo pendingJob : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // For example, with pending jobs 3 and 7, mJobId becomes at least 8, this job gets 8,
            // and the counter is left at 9.
            mJobId = Math.max(mJobId, pendingJob.getId() + 1);
        }
        JobInfo.Builder builder = new JobInfo.Builder(mJobId++, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Waits at least one second before running and, on retry, backs off linearly from a
        // five-second base; any network type is required.
        builder.setMinimumLatency(1 * 1000);
        builder.setBackoffCriteria(5 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);

        Bundle msgBundle = intent.getExtras();
        PersistableBundle extras = new PersistableBundle();

        // Only these six string extras are copied, because a PersistableBundle holds only simple
        // types; an empty message schedules a job with empty extras.
        if (!msgBundle.isEmpty()) {
            extras.putString("storyId", msgBundle.getString("storyId"));
            extras.putString("alert", msgBundle.getString("alert"));
            extras.putString("type", msgBundle.getString("type"));
            extras.putString("timestamp", msgBundle.getString("timestamp"));
            extras.putString("booster", msgBundle.getString("booster"));
            extras.putString("storyWinners", msgBundle.getString("storyWinners"));
        }

        Log.i("GarvoLin", "GcmBroadcastReceiver - scheduleJob - extras= " + extras);

        builder.setExtras(extras);

        Log.d("GarvoLin", "GcmBroadcastReceiver - scheduleJob - Scheduling job");

        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int resultCode = tm.schedule(builder.build());
        // The scheduling result is only logged, and a failed schedule is not retried.
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("GarvoLin", "GcmBroadcastReceiver - scheduleJob - Job scheduled!");
        } else {
            Log.d("GarvoLin", "GcmBroadcastReceiver - scheduleJob - Job not scheduled");
        }
    }

}
