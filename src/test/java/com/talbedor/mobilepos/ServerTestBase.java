package com.talbedor.mobilepos;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;
import com.talbedor.mobilepos.ws.WebServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * For the jobs that reach the web service: a fresh replacement server from the seed on a free
 * port for each test, the server setting pointed at it on 127.0.0.1 with SSL off, and Firebase's
 * provider started as Android would (Robolectric creates no content providers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected WebServiceServer server;
    protected Context context;
    private HttpServer proxy;
    private volatile long lngBalanceDelay;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = WebServiceServer.start(0, "stubs/server/seed.json");
        clsPreferences.setServerParameters(context, "127.0.0.1", server.getPort(), false);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
        // The media framework knows the app's two scan beeps.
        for (int intBeep : new int[]{R.raw.barcode_beep, R.raw.beep_twice})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/"
                    + intBeep), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopServer() {
        if (proxy != null)
            proxy.stop(0);
        server.stop();
    }

    /** From now on the app reaches the server through a proxy that answers getClientBalance this many ms late. */
    void slowBalanceReplies(long lngDelay) throws IOException {
        lngBalanceDelay = lngDelay;
        if (proxy != null)
            return;
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            try {
                String strAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                if (strAction.contains("getClientBalance"))
                    Thread.sleep(lngBalanceDelay);
                HttpURLConnection forward = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                        + exchange.getRequestURI()).openConnection();
                forward.setDoOutput(true);
                forward.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                forward.setRequestProperty("SOAPAction", strAction);
                forward.getOutputStream().write(exchange.getRequestBody().readAllBytes());
                byte[] reply = forward.getInputStream().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", forward.getContentType());
                exchange.sendResponseHeaders(forward.getResponseCode(), reply.length);
                exchange.getResponseBody().write(reply);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.start();
        clsPreferences.setServerParameters(context, "127.0.0.1", proxy.getAddress().getPort(), false);
    }

    /** Runs the main looper while the app's worker threads go on, until done or 20 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog that is not a progress dialog, once one shows. */
    static String waitForDialogMessage() throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signs in through the login screen and opens the home screen it starts. */
    static MainActivity signIn(String strUserName, String strPassword) throws InterruptedException {
        LoginActivity login = SessionTest.typeLogin(strUserName, strPassword);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
