/*
 * Robolectric tests that hand MobilePOSMessagingService data-only push messages and check what
 * each data key makes it do. The keys cover speech, running SQL on the local database, logging the
 * salesman out with a sound, posting notifications, subscribing to the default topic and closing
 * open screens. Before each test, startFirebase builds a fresh service and Firebase state. Each
 * test then calls push, which wraps key/value pairs in a RemoteMessage and drains the main looper
 * so posted work has run. spokenText completes the speech engine's start-up before reading what
 * was said. waitFor polls for work finished on other threads.
 */
package com.talbedor.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * Rebuilt by startFirebase before every test, so no test sees another's service.
     */
    MobilePOSMessagingService service;

    @Before
    public void startFirebase() throws Exception {
        // Robolectric creates no content providers: start Firebase's as Android would, and as in a
        // new process, with no topic store kept from an earlier test.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(Class.forName("com.google.firebase.messaging.TopicsStore"), "clearCaches");
        // The service is created first because its package name forms the provider authority on
        // the next line.
        service = Robolectric.setupService(MobilePOSMessagingService.class);
        // Registering the provider runs its onCreate, which initializes the default FirebaseApp
        // that the messaging calls below rely on.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, service.getPackageName() + ".firebaseinitprovider");
    }

    /** Delivers a push with these data keys and values, then lets the main thread run. */
    void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read in key/value pairs. For example, push("a", "1", "b", "2") puts a=1
        // and b=2. An odd count throws on the last key, and no arguments give an empty bundle.
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Without this, anything the service posts to the main thread would not have run when the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The speech engine reports ready, as the device's engine does; returns what was spoken. */
    static String spokenText() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Firing the stored init listener with SUCCESS lets any speech the service issues from
        // that callback take place before the last spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    /** Lets the main thread run until the work of other threads shows, for at most five seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms bound the wait to five seconds. On timeout it just returns, so the
        // caller's assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void speakTextIsSpoken() {
        // The flag value " 1 " carries spaces, so passing shows that the service still reads it as
        // set.
        push("speak_text", " 1 ", "spoken_text", "hello");
        assertEquals("hello", spokenText());
    }

    @Test
    public void executeSqliteRunsTheStatementAndNotAnEmptyOne() {
        push("execute_sqlite", "1", "sql", "INSERT INTO Notes (NotesDate, NotesTitle, NotesDetails) VALUES ('2024-05-01', 'Visit', 'Shop 4')");
        // The first push has no speak_text, so only the row count is checked: one Notes row titled
        // Visit.
        assertEquals(1, new conSqLite(service).selectInteger("SELECT COUNT(*) FROM Notes WHERE NotesTitle = 'Visit'"));

        // The whitespace-only SQL is refused, and because speak_text is set, the refusal is
        // reported by speech.
        push("execute_sqlite", "1", "speak_text", "1", "sql", "  ");
        assertEquals("Empty SQL", spokenText());
    }

    @Test
    public void logoutSalesmanClearsTheSessionAndPlaysTheExpiredSound() {
        // commit writes synchronously, so the user is logged in before the push arrives.
        service.getSharedPreferences("USER_PREF", Context.MODE_PRIVATE).edit().putBoolean("IsUserLoggedIn", true).commit();
        // The device's media framework knows the app's raw sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + service.getPackageName() + "/"
                + R.raw.notification_session_expired), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-slot array lets the listener lambda store the player it sees, since a captured
        // local must be effectively final.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        // Both flags are needed here: one clears the session, the other plays the session-expired
        // sound checked below.
        push("logout_salesman", "1", "notify_logout_user", "1");
        assertFalse(clsUser.getIsUserLoggedIn(service));
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void notifyPostsANotificationThatOpensTheSplashScreen() throws Exception {
        push("notify", "1", "title", "Price list", "body", "New prices from Monday");
        // The second push uses the gcm.n. keys instead of the notify flag, and both routes must
        // end on the same channel and target.
        push("gcm.n.e", "1", "gcm.n.title", "Stock", "gcm.n.body", "Count the shelves");

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> texts = new HashSet<>();
        // Each posted notification must use the service's channel, and sending its content intent
        // must start the splash screen. Texts go into a set so posting order does not matter.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertEquals(MobilePOSMessagingService.CHANNEL_ID, notification.getChannelId());
            texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
            notification.contentIntent.send();
            assertEquals(SplashScreenActivity.class.getName(),
                    shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        // If a notification is missing or none are posted, the set differs and the test fails.
        assertEquals(new HashSet<>(Arrays.asList("Price list: New prices from Monday", "Stock: Count the shelves")), texts);
    }

    @Test
    public void newTokenSubscribesToTheDefaultTopic() throws Exception {
        service.onNewToken("token");
        // The library queues the subscription on its own thread, then waits for the server.
        SharedPreferences topics = service.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The wait only looks for the topic name, while the assertion below also requires the "S!"
        // prefix in front of it.
        waitFor(() -> topics.getString("topic_operation_queue", "").contains(MobilePOSMessagingService.DEFAULT_TOPIC));
        assertTrue(topics.getString("topic_operation_queue", "").contains("S!" + MobilePOSMessagingService.DEFAULT_TOPIC));
    }

    @Test
    public void logoutClosesTheScreensThatListenForIt() throws Exception {
        // The receipt screen is opened with a customer extra, and the others with a plain intent.
        Intent receipt = new Intent(service, ReceiptActivity.class).putExtra("customer",
                new clsClient(1, 1, "4111001", "Corner shop", 1, "", "", 0, "", "", "A"));
        Activity[] screens = {Robolectric.buildActivity(ReceiptActivity.class, receipt).setup().get(),
                Robolectric.buildActivity(InventoryActivity.class).setup().get(),
                Robolectric.buildActivity(WarehouseTransferActivity.class).setup().get()};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Logging out is started from the main screen. The three other screens must finish on the
        // broadcast it causes.
        clsUser.logoutUser(main);
        // Logging out runs on its own thread, which sends the broadcast to the main thread.
        waitFor(() -> Arrays.stream(screens).allMatch(Activity::isFinishing));
        for (Activity screen : screens)
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
    }
}
