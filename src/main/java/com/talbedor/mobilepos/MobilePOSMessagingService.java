/*
 * Handles push messages from Firebase Cloud Messaging and acts on flags in their data map:
 * speaking text, running SQL on the local database, logging the user out, and showing
 * notifications. Flags are read with checkRemoteMessageValue, which trims and lowercases the value
 * before comparing, so " 1 " also turns a flag on. A message's notification payload is shown only
 * when its data did not set notify to 1, so one message produces at most one notification here. A
 * new token resubscribes to DEFAULT_TOPIC, and a shared counter gives each notification and its
 * PendingIntent its own ID.
 */
package com.talbedor.mobilepos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class MobilePOSMessagingService extends FirebaseMessagingService {
    /**
     * Resubscribed on every token refresh in onNewToken.
     */
    public static final String DEFAULT_TOPIC = "quadro_pos_app_all_topics";
    /**
     * Used both when creating the channel and when building notifications on API 26 and above; the
     * two have to stay equal.
     */
    public static final String CHANNEL_ID = "mobile_pos_app_channel_default";
    private static final String TAG = "MobilePOSMessaging";

    /**
     * Seeded from the clock so IDs will probably differ across process restarts; for example, a
     * time ending in 12345 makes the first ID 12346. AtomicInteger keeps the increments distinct
     * across threads.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    /**
     * Returns the next ID in the sequence; each call gives a new value.
     */
    public static int getNewID()
    {
        return notificationIdCounter.incrementAndGet();
    }//public static int getNewID()

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "Message from: " + remoteMessage.getFrom()
                + " priority: " + remoteMessage.getPriority()
                + " (original: " + remoteMessage.getOriginalPriority() + ")");

        try
        {
            //Inspect data
            if (remoteMessage.getData().size() > 0)
            {
                //Speak text
                boolean blnSpeakText = checkRemoteMessageValue(remoteMessage, "speak_text", "1");
                if (blnSpeakText && checkRemoteMessageKey(remoteMessage, "spoken_text"))
                {
                    clsCommon.speakText(this, getRemoteMessageData(remoteMessage, "spoken_text"));
                }//if(blnSpeakText && checkRemoteMessageKey(remoteMessage, "spoken_text"))

                //Update SQLite
                if (checkRemoteMessageValue(remoteMessage, "execute_sqlite", "1"))
                {
                    try
                    {
                        // A missing "sql" key makes trim throw. The catch below then speaks the
                        // error when speak_text is on.
                        String strSQL = remoteMessage.getData().get("sql").trim();
                        if (strSQL.equals("")) {
                            if (blnSpeakText) {
                                clsCommon.speakText(this, "Empty SQL");
                            }//if (blnSpeakText)
                        }//if (strSQL.equals(""))
                        else {
                            conSqLite con;
                            con = new conSqLite(this);
                            // The statement is passed as received to conSqLite.updateDatabase.
                            con.updateDatabase(strSQL);

                            if (blnSpeakText) {
                                clsCommon.speakText(this, "SQL update completed");
                            }//if (blnSpeakText)

                        }//else if (strSQL.equals(""))
                    }//try
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        if (blnSpeakText)
                        {
                            clsCommon.speakText(this, String.format("Error on SQL update: %s", e.getMessage()));
                        }//if(blnSpeakText)
                    }//catch (Exception e)
                }//if (checkRemoteMessageValue(remoteMessage, "execute_sqlite", "1"))

                //Log out salesman
                if (checkRemoteMessageValue(remoteMessage, "logout_salesman", "1"))
                {
                    try
                    {
                        // Both steps share one try block, so if deleting the token throws, the
                        // user preferences are not cleared.
                        deleteFirebaseInstanceID();
                        clsUser.clearUserPreferences(this);

                        if (checkRemoteMessageValue(remoteMessage, "notify_logout_user", "1"))
                        {
                            clsCommon.playAudioSound(this, R.raw.notification_session_expired);
                        }//if (checkRemoteMessageValue(remoteMessage, "notify_logout_user", "1"))
                    }//try
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }//catch (Exception e)
                }//if (checkRemoteMessageValue(remoteMessage, "logout_salesman", "1"))


                //Offline sync flags are checked but not acted on
                checkRemoteMessageValue(remoteMessage, "delete_item", "1");
                checkRemoteMessageValue(remoteMessage, "publish_item", "1");
                checkRemoteMessageValue(remoteMessage, "PublishClient", "1");


                //Display notification
                if (checkRemoteMessageValue(remoteMessage, "notify", "1"))
                {
                    // Either value may be null; displayNotification fills in defaults.
                    displayNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"));
                }//if(checkRemoteMessageValue(remoteMessage, "notify", "1"))
            }//if (remoteMessage.getData().size() > 0)


            //Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null && !checkRemoteMessageValue(remoteMessage, "notify", "1"))
            {
                displayNotification(notification.getBody(), notification.getTitle());
            }//if (notification != null && !checkRemoteMessageValue(remoteMessage, "notify", "1"))
        }

        catch (Exception e)
        {
            // Any failure is logged and the rest of the message is skipped; nothing is thrown to
            // the service.
            e.printStackTrace();
        }//catch (Exception e)
    }//public void onMessageReceived(RemoteMessage remoteMessage)



    /**
     * The caller has to make sure the key exists first, because a missing key makes trim throw.
     */
    String getRemoteMessageData(RemoteMessage remoteMessage, String strKey)
    {
        return remoteMessage.getData().get(strKey).trim();
    }//String getRemoteMessageData(RemoteMessage remoteMessage, String strKey)



    /**
     * Returns true for any present key, even one with an empty value.
     */
    boolean checkRemoteMessageKey(RemoteMessage remoteMessage, String strKey)
    {
        if (remoteMessage.getData().get(strKey) == null)
            return false;

        return true;
    }//boolean checkRemoteMessageKey(remoteMessage, strKey)


    /**
     * Example: a value " 1 " trims to "1" and matches, and "YES" lowercases to "yes". strValue is
     * compared unchanged, so it has to be lowercase to match at all.
     */
    boolean checkRemoteMessageValue(RemoteMessage remoteMessage, String strKey, String strValue)
    {
        boolean blnReturnValue;

        blnReturnValue = false;

        if (checkRemoteMessageKey(remoteMessage, strKey) && remoteMessage.getData().get(strKey).trim().toLowerCase().equals(strValue))
        {
            blnReturnValue = true;
        }//if (checkRemoteMessageKey(remoteMessage, strKey) && remoteMessage.getData().get(strKey).trim().toLowerCase().equals(strValue)

        return blnReturnValue;
    }//boolean checkRemoteMessageValue(remoteMessage, strKey, strValue)



    Uri getNotificationSoundURI()
    {
        // Only the pre-API 26 builder uses this; on newer versions the channel carries the same
        // sound.
        return Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification_session_expired);
    }//getNotificationSoundURI()



    /**
     * Does nothing below API 26. Because it returns early when the channel already exists, changes
     * to these settings do not reach devices that already created it.
     */
    public static void createNotificationChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null)
                return;

            //Add channel only if it doesn't exist
            if ( notificationManager.getNotificationChannel(CHANNEL_ID) != null)
            {
                return;
            }

            //-------Notification channel
            notificationChannel = new NotificationChannel(CHANNEL_ID, "mobile_pos_app Notification Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.BLUE);
            // The first value is a delay before vibration starts, and the values then alternate
            // between on and off, each 500 ms.
            notificationChannel.setVibrationPattern(new long[] { 500, 500, 500, 500, 500 });

            //--------Audio attributes
            AudioAttributes audioAttributes;
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_session_expired), audioAttributes);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }//if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    }//void createNotificationChannel(context)





    /**
     * Falls back to the app's label for a blank title and to an empty body for a null one. A tap
     * opens SplashScreenActivity.
     */
    void displayNotification(String strBody, String strTitle)
    {
        Notification.Builder mBuilder;
        Intent I;
        PendingIntent pendingIntent;
        NotificationManager mNotificationManager;

        if (strTitle == null || strTitle.trim().equals(""))
            strTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();

        if (strBody == null)
            strBody = "";

        //PendingIntent
        I = new Intent(this, SplashScreenActivity.class);
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same fresh ID serves as the PendingIntent request code and the notification ID, so
        // earlier notifications are neither replaced nor left with merged intents.
        final int NOTIFICATION_ID = getNewID();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, the intent is marked immutable and can be used more than once; below
            // that it is one-shot.
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, I,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }//if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        else {
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, I, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }//else




        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null)
            return;

        //Build notification
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            //Create notification channel
            createNotificationChannel(this);

            mBuilder = new Notification.Builder(this, CHANNEL_ID);
        }//if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        else
        {
            // Before channels existed, the sound, vibration and priority are set on each
            // notification itself.
            mBuilder =new Notification.Builder(this)
                    .setSound(getNotificationSoundURI())
                    .setVibrate(new long[] { 500, 500, 500, 500, 500 })
                    .setPriority(Notification.PRIORITY_HIGH);
        }//else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        mBuilder.setSmallIcon(R.mipmap.easy_bill)
                .setContentTitle(strTitle)
                .setContentText(strBody)
                .setStyle(new Notification.BigTextStyle().bigText(strBody))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        try
        {
            // A missing notification permission raises SecurityException, which is logged instead
            // of crashing the message handler.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        catch (SecurityException e)
        {
            Log.w(TAG, "Notification permission not granted", e);
        }
    }//void displayNotification(String strBody, String strTitle)





    /**
     * Starts the token deletion without waiting for it, so the method returns before the deletion
     * finishes.
     */
    public static void deleteFirebaseInstanceID() throws Exception
    {
        FirebaseMessaging.getInstance().deleteToken();
    }//public void deleteFirebaseInstanceID()


    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Log.d(TAG, "New FCM token: " + token);
        // Resubscribing with each new token keeps topic messages arriving.
        subscribeToTopic(DEFAULT_TOPIC);
    }//public void onNewToken(String token)

    /**
     * The subscription runs asynchronously; its result is only logged.
     */
    public static void subscribeToTopic(final String strFCMUserTopic)
    {
        FirebaseMessaging.getInstance().subscribeToTopic(strFCMUserTopic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(TAG, "Subscribe to " + strFCMUserTopic + ": " + task.isSuccessful());
                    }
                });
    }//public static void subscribeToTopic(final String strFCMUserTopic)

}//public class MobilePOSMessagingService extends FirebaseMessagingService
