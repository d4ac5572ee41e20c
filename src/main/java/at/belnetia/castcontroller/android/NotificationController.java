/*
 * Builds and posts the app's media-style notification, whose four action buttons and body tap all
 * open MainActivity with an extra naming the command to run. The constructor prepares one builder
 * that is then reused. setPlayingText only changes the builder's text, and nothing appears until
 * buildNotification posts it under Constants.NOTIFICATION_ID, replacing any earlier notification
 * with that id. Removal goes through the same NotificationManagerCompat, by id or all at once.
 */
package at.belnetia.castcontroller.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

public class NotificationController {
    private static String TAG = "NotificationController";

    /**
     * Used for resources, the intents and the manager for the controller's whole lifetime.
     */
    private Context activityContext;
    /**
     * Created once in prepareBuilder and changed in place; each post is built from its current
     * state.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Initial content text read by prepareBuilder; afterwards setPlayingText keeps it in step with
     * the builder.
     */
    private String playingText = "";

    public NotificationController(@NonNull Context activityContext) {
        this.activityContext = activityContext;
        this.mNotificationManager = NotificationManagerCompat.from(activityContext);
        this.prepareBuilder();
    }

    public void buildNotification(){
        // Posting again with the same id updates the shown notification instead of adding a second
        // one.
        this.mNotificationManager.notify(Constants.NOTIFICATION_ID, this.mBuilder.build());
    }

    /**
     * Any id can be given; the one this class posts under is Constants.NOTIFICATION_ID.
     */
    public void removeNotification(int id){
        this.mNotificationManager.cancel(id);
    }

    public void removeAllNotifications(){
        Log.d(TAG, "removing notifs");
        this.mNotificationManager.cancelAll();
    }

    public void setPlayingText(String newPlayingText) {
        this.playingText = newPlayingText;
        // Only the builder changes; the visible notification stays as it was until
        // buildNotification runs again.
        this.mBuilder.setContentText(newPlayingText);
    }

    public void buildNotificationWithText(String newPlayingText) {
        setPlayingText(newPlayingText);
        buildNotification();
    }

    private void prepareBuilder(){
        Intent playIntent = new Intent(activityContext, MainActivity.class);
        playIntent.putExtra(Constants.INTENT_KEY, Constants.INTENT_VAL_PLAY);
        // SINGLE_TOP lets a MainActivity already on top receive the intent instead of a new copy
        // being started.
        playIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request codes 1, 9, 3, 2 and 7 differ because the five intents differ only in their
        // extra, and Android treats PendingIntents with equal intents and equal codes as the same
        // one, so the buttons would share one command.
        PendingIntent pPlay = PendingIntent.getActivity(activityContext, 1,  playIntent, 1);

        Intent stopIntent = new Intent(activityContext, MainActivity.class);
        stopIntent.putExtra(Constants.INTENT_KEY, Constants.INTENT_VAL_STOP);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pStop = PendingIntent.getActivity(activityContext, 9,  stopIntent, 1);

        Intent forwardIntent = new Intent(activityContext, MainActivity.class);
        forwardIntent.putExtra(Constants.INTENT_KEY, Constants.INTENT_VAL_FORWARD);
        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pForward = PendingIntent.getActivity(activityContext, 3,  forwardIntent, 1);

        Intent rewindIntent = new Intent(activityContext, MainActivity.class);
        rewindIntent.putExtra(Constants.INTENT_KEY, Constants.INTENT_VAL_REWIND);
        rewindIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pRewind = PendingIntent.getActivity(activityContext, 2,  rewindIntent, 1);

        Intent startAppIntent = new Intent(activityContext, MainActivity.class);
        startAppIntent.putExtra(Constants.INTENT_KEY, Constants.INTENT_VAL_OPEN);
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pStartApp = PendingIntent.getActivity(activityContext, 7,  startAppIntent, 1);

        // Actions appear in the order added: replay, play/pause, forward, stop. Public visibility
        // shows the full content on the lock screen, and the cast is needed because the chained
        // setters return the base builder type.
        this.mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this.activityContext)
            .setContentTitle(this.activityContext.getResources().getString(R.string.app_name))
            .setContentText(this.playingText)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_replay_30_black_24dp, this.activityContext.getResources().getString(R.string.c_replay30), pRewind)
            .addAction(R.drawable.ic_playpause_24dp, this.activityContext.getResources().getString(R.string.c_playpause), pPlay)
            .addAction(R.drawable.ic_forward_30_black_24dp, this.activityContext.getResources().getString(R.string.c_forward30), pForward)
            .addAction(R.drawable.ic_clear_black_24dp, this.activityContext.getResources().getString(R.string.c_stop), pStop)
            .setStyle(
                new NotificationCompat.MediaStyle()
            )
            .setColor(this.activityContext.getResources().getColor(R.color.primary))
            .setSmallIcon(R.drawable.ic_icon);

        // Tapping the body sends the open command rather than a playback one.
        this.mBuilder.setContentIntent(pStartApp);
    }
}
