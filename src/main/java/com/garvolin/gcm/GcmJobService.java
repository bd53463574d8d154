/*
 * Runs the jobs that GcmBroadcastReceiver schedules, handing each job's extras to
 * NotificationChannelsHelper. The work runs synchronously inside onStartJob, which also calls
 * jobFinished, while isWorking records whether work is still in progress when the system asks the
 * job to stop.
 */
package com.garvolin.gcm;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GcmJobService extends JobService {
	
    /**
     * Set at the start of each job and cleared just before jobFinished; onStopJob reads it to
     * decide whether to reschedule.
     */
    AtomicBoolean isWorking = new AtomicBoolean();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("GarvoLin", "GcmJobService - Service created");
    }

    @Override
    public void onDestroy() {
        Log.i("GarvoLin", "GcmJobService - Service destroyed");
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i("GarvoLin", "GcmJobService - onStartJob - id= " + params.getJobId());

        isWorking.set(true);

        // doJob has already called jobFinished by the time onStartJob returns true.
        doJob(params);
        return true; // Answers the question: "Is there still work going on?"
    }

    private void doJob(JobParameters params) {
        // read job extras
        PersistableBundle extras = params.getExtras();

        NotificationChannelsHelper.manageInputExtras(getApplicationContext(),extras);
            
        Log.i("GarvoLin", "GcmJobService - doJob");
        isWorking.set(false);
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // If work is still flagged as running, the job is reported finished with a reschedule
        // requested, and that same value is returned to the system.
        final boolean someoneIsStillWorking = isWorking.get();

        Log.i("GarvoLin", "GcmJobService - onStopJob - id= " + params.getJobId() + ", isWorking= " + someoneIsStillWorking);

        jobFinished(params, someoneIsStillWorking);
        return someoneIsStillWorking;
    }
}
