/*
 * Queues background work with the Firebase JobDispatcher and, when a job fires, forwards it to
 * TaskIntentService. Each schedule method returns without scheduling unless the user is
 * authenticated. It builds a job that persists, needs any network, has a zero-length execution
 * window, and is tagged with a TaskIntentService action, with its parameters in a Bundle.
 * onStartJob turns the tag back into the action and copies every extra into the service request,
 * so the Bundle keys here are the extras that service receives. File uploads first write the
 * content to a temporary file, so only the file name travels in the job.
 */
package com.ixnenex.sms_over_xmpp.services;

import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

public class SyncGcmTaskService extends JobService {
    /**
     * This single static dispatcher is built from the application context when the class loads,
     * and it is shared by every schedule method and by cancelAll.
     */
    private static FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(AppDelegateBase.getInstance().getApplicationContext()));

    private static final String TAG = SyncGcmTaskService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    public static void scheduleSyncMessages(){
        if(!MDRSAuthPreferences.Instance.isAuthenticated())
            return;
        Job job = dispatcher.newJobBuilder()
                .setService(SyncGcmTaskService.class)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setTag(TaskIntentService.ACTION_SYNC_MESSAGES)
                .build();
        // mustSchedule throws if scheduling fails instead of returning an error code.
        dispatcher.mustSchedule(job);
    }
    public static void scheduleUploadMessageAttachment(String threadId, String smsId, String attachmentId, String userName){
        if(!MDRSAuthPreferences.Instance.isAuthenticated())
            return;
        Bundle bundle = new Bundle();
        bundle.putString("username", userName);
        bundle.putString("threadId", threadId);
        bundle.putString("smsId", smsId);
        bundle.putString("attachmentId", attachmentId);
        Job job = dispatcher.newJobBuilder()
                .setService(SyncGcmTaskService.class)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setTag(TaskIntentService.ACTION_UPLOAD_MESSAGE_ATTACHMENT)
                .setExtras(bundle)
                .build();
        dispatcher.mustSchedule(job);
    }
    public static void scheduleFileForUpload(String blobKey, String contentType, String content, boolean isPublic, String userName){
        if(!MDRSAuthPreferences.Instance.isAuthenticated())
            return;
        // Slashes are removed from the key, so "users/a/pic.png" becomes "temp_usersapic.png".
        String tempFileName = String.format("temp_%s", blobKey.replace("/", ""));
        FileUtils.Write(AppDelegateBase.getInstance().getApplicationContext(), tempFileName, content);
        Bundle bundle = new Bundle();
        bundle.putString("username", userName);
        bundle.putString("blobKey", blobKey);
        bundle.putString("contentType", contentType);
        bundle.putString("tempFileName", tempFileName);
        // This records that the temp file holds text; the byte[] overload stores false here.
        bundle.putBoolean("tempFile_content_is_string", true);
        bundle.putBoolean("is_public", isPublic);
        Job job = dispatcher.newJobBuilder()
                .setService(SyncGcmTaskService.class)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setTag(TaskIntentService.ACTION_FILE_UPLOAD)
                .setExtras(bundle)
                .build();
        dispatcher.mustSchedule(job);
    }
    /**
     * This matches the String overload except that it writes raw bytes and sets the text flag to
     * false.
     */
    public static void scheduleFileForUpload(String blobKey, String contentType, byte[] content, boolean isPublic, String userName){
        if(!MDRSAuthPreferences.Instance.isAuthenticated())
            return;
        String tempFileName = String.format("temp_%s", blobKey.replace("/", ""));
        FileUtils.WriteBytes(AppDelegateBase.getInstance().getApplicationContext(), tempFileName, content);
        Bundle bundle = new Bundle();
        bundle.putString("username", userName);
        bundle.putString("blobKey", blobKey);
        bundle.putString("contentType", contentType);
        bundle.putString("tempFileName", tempFileName);
        bundle.putBoolean("tempFile_content_is_string", false);
        bundle.putBoolean("is_public", isPublic);
        Job job = dispatcher.newJobBuilder()
                .setService(SyncGcmTaskService.class)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setTag(TaskIntentService.ACTION_FILE_UPLOAD)
                .setExtras(bundle)
                .build();
        dispatcher.mustSchedule(job);
    }
    /**
     * This cancels every job scheduled through the shared dispatcher, including pending uploads.
     */
    public static void cancelAll() {
        dispatcher.cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // this method runs on the main thread, hence it can cause Android to shut down the app because events are not handled quickly enough
        // Therefore, we delegate heavy-lifting to our IntentService -- TaskIntentService
        String tag = jobParameters.getTag();
        // A job with a blank tag has no action to map to, so it ends without starting the service.
        if(StringUtils.isBlank(tag))
            return false;
        ServiceBase.ServiceBuilder task = ServiceBase.builder()
                .context(getApplicationContext())
                .serviceClass(TaskIntentService.class)
                .action(tag)
                .wakelockId(WakeLockManager.acquireWakeLock());
        final Bundle extras = jobParameters.getExtras();
        // Each Bundle value is passed on as an Object under its own key, so, for example,
        // "blobKey" and "is_public" reach the service unchanged.
        for(String extra : extras.keySet()){
            task = task.extra(extra, extras.get(extra));
        }
        task.start();
        // Returning false tells the dispatcher the job is already finished, because the work
        // continues in TaskIntentService, so the dispatcher does not retry it if that service
        // later fails.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule a job that was stopped.
        return false;
    }
}
