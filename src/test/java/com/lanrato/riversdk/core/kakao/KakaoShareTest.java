/*
 * Integration tests that drive KakaoShare.shareWithImage end to end against a local HTTP server
 * process, checking both the callback result and the intent sent to the platform app. startServer
 * launches the server once for the class. Before each test, setUp writes a small image file and
 * resets the SDK config, the login account and the share setup. share then pumps the main looper
 * until the callback fires. The cases cover success, a missing file, a wrong secret, a missing
 * app, an unreachable host and setup without a required key.
 */
package com.lanrato.riversdk.core.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanrato.riversdk.core.model.SDKInformation;
import com.lanrato.riversdk.core.model.UserInformation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Runs the share against the stand-in server of stubs/ on loopback. */
@RunWith(RobolectricTestRunner.class)
public class KakaoShareTest {
    private static final String SECRET = "test-secret";
    private static Process server;
    private static String host;

    private Activity activity;
    private String image;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port, and the secret given here must match the one
        // passed to setup for the signature check to pass.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShareServer.java", "0", SECRET).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        host = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        // destroy stops the server process once all tests in the class have run.
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // setup() drives the Activity through create, start and resume, so it can start other
        // activities and run UI callbacks.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        image = file.getPath();
        Bundle config = new Bundle();
        // The upload url is built from the same host, so the image goes to the local server too.
        config.putString("KAKAO_UPLOAD_URL", host + "image/upload");
        config.putString("PRODUCTID", "game-1");
        SDKInformation.getInstance().setConfig(config);
        // These singletons are set again before every test, so a change made in one test cannot
        // leak into the next.
        UserInformation.getInstance().setLoginAccount("player-1");
        setup(host, SECRET);
    }

    /**
     * Builds the share setup Bundle from a host and a secret. A null for either makes setup throw
     * IllegalArgumentException, as setupWithoutAKeyThrows checks.
     */
    private static void setup(String appHost, String secretKey) {
        Bundle bundle = new Bundle();
        bundle.putString(KakaoShare.SOCIAL_APP_HOST_KEY, appHost);
        bundle.putString(KakaoShare.SECRETKEY_KEY, secretKey);
        KakaoShare.getInstance().setup(bundle);
    }

    private Object[] share(String path) throws InterruptedException {
        // Index 0 receives the result code and index 1 the message. An array is used because the
        // lambda can write into it, while it cannot reassign local variables.
        Object[] finished = new Object[2];
        KakaoShare.getInstance().shareWithImage(activity, "first-win", "s1", "r1", "Hero", path, (result, msg) -> {
            finished[0] = result;
            finished[1] = msg;
        });
        // Callbacks are posted to the main looper, which runs only when idled here. The loop idles
        // it every 10 ms until a result arrives or 20 seconds pass, and on timeout finished[0]
        // stays null.
        for (long end = System.currentTimeMillis() + 20000; finished[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return finished;
    }

    @Test
    public void shareWithImageSharesToKakaoTalkAndGetsTheReward() throws Exception {
        Object[] finished = share(image);
        assertEquals(1, finished[0]);
        assertEquals("Reward sent to Hero", finished[1]);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.kakao.talk", sent.getPackage());
        // The subject joins the role name with the achievement id, and the text must end with a
        // game link built from the same id.
        assertEquals("Hero unlocked first-win", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // A url under host + image/ in the text shows that the uploaded image's url reached the
        // share text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(host + "image/"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\ngame://achievement/first-win"));
    }

    @Test
    public void missingFileFailsWithItsText() throws Exception {
        Object[] finished = share(image + ".missing");
        assertEquals(0, finished[0]);
        assertEquals("The file does not exist.", finished[1]);
    }

    @Test
    public void serverRefusalFailsWithTheServersMessage() throws Exception {
        // With a different secret the signature no longer matches the server's, so the server's
        // msg "bad sign" comes back with code 0.
        setup(host, "wrong-secret");
        Object[] finished = share(image);
        assertEquals(0, finished[0]);
        assertEquals("bad sign", finished[1]);
    }

    @Test
    public void missingKakaoTalkFailsTheShare() throws Exception {
        // checkActivities(true) makes startActivity throw when no installed activity can handle
        // the intent, which simulates a missing platform app.
        shadowOf(activity.getApplication()).checkActivities(true);
        Object[] finished = share(image);
        assertEquals(0, finished[0]);
        // No intent is recorded, because startActivity threw.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerFailsWithNetworkError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that is very likely free, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setup("http://localhost:" + closedPort + "/", SECRET);
        Object[] finished = share(image);
        // Code 10001 and this text match the onError path in BaseShareHandler.requestServerTime
        // for transport failures.
        assertEquals(10001, finished[0]);
        assertEquals("Network error, please try again.", finished[1]);
    }

    @Test
    public void setupWithoutAKeyThrows() {
        // Both the secret key and the app host are required.
        assertThrows(IllegalArgumentException.class, () -> setup(host, null));
        assertThrows(IllegalArgumentException.class, () -> setup(null, SECRET));
    }
}
