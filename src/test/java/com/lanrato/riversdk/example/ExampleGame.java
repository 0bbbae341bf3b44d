/*
 * Example game Activity wired to the SDK and run under Robolectric. onCreate takes the server host
 * and secret from system properties, sets the SDK config, the login account and the share setup,
 * then initializes the handler, passes it the launch intent, checks the notification permission
 * and reports kept notification data, in that order. The run test launches the Activity with one
 * notification intent, delivers a second through onNewIntent, starts a share, and prints the
 * result and the intent that was sent.
 */
package com.lanrato.riversdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.kakao.KakaoShare;
import com.lanrato.riversdk.core.launch.GameActivityHandler;
import com.lanrato.riversdk.core.model.SDKInformation;
import com.lanrato.riversdk.core.model.UserInformation;
import com.lanrato.riversdk.core.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The example: a game's Activity that links in the SDK, run under Robolectric, the Android host here.
 * It is not part of the test command; the README starts it against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Every line is prefixed so the example's output stands out from the test runner's logs.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    public static class GameActivity extends Activity {

        /**
         * The game's side of the SDK: it decides how to show the permission dialog, how to share
         * and what to do with notification data.
         */
        class GameHandler extends GameActivityHandler {
            @Override
            public void showPermissionDialog(Context context) {
                // The dialog only informs the user, and the OK button has no listener, so pressing
                // it just closes the dialog.
                new AlertDialog.Builder(context).setMessage("Allow notifications for game news?").setPositiveButton("OK", null).show();
                print("permission dialog shown");
            }

            @Override
            public void shareGame(Activity activity, ResultCallback<String> callback) {
                // Shares a freshly written screenshot file; result 1 maps to onSuccess and any
                // other code to onFailure.
                KakaoShare.getInstance().shareWithImage(activity, "first-win", "server-1", "role-1", "Hero", screenshot(), (result, msg) -> {
                    if (result == 1) {
                        callback.onSuccess(result, msg);
                    } else {
                        callback.onFailure(result, msg);
                    }
                });
            }

            @Override
            protected void handleSendId(String sendid) {
                print("send id: " + sendid);
            }

            @Override
            protected void processBundle(Bundle bundle) {
                print("notification data: page=" + bundle.getString("page"));
            }
        }

        /**
         * Created together with the Activity, and onCreate calls initialize before any other
         * handler method.
         */
        final GameHandler sdk = new GameHandler();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle config = new Bundle();
            config.putString("PRODUCTID", "example-game");
            // share.host needs a trailing slash, because image/upload is appended to it directly.
            config.putString("KAKAO_UPLOAD_URL", System.getProperty("share.host") + "image/upload");
            SDKInformation.getInstance().setConfig(config);
            UserInformation.getInstance().setLoginAccount("player-1");
            Bundle share = new Bundle();
            share.putString(KakaoShare.SOCIAL_APP_HOST_KEY, System.getProperty("share.host"));
            share.putString(KakaoShare.SECRETKEY_KEY, System.getProperty("share.secret"));
            // setup throws IllegalArgumentException if share.host or share.secret is unset, since
            // getProperty then returns null.
            KakaoShare.getInstance().setup(share);

            sdk.initialize(this);
            // handleIntent runs before reportServerCode, so the launch notification's data is kept
            // first and then reported, printing page=event.
            sdk.handleIntent(getIntent());
            // With notifications off and a fresh count of 0, this shows the dialog, and the count
            // printed next is 1.
            sdk.checkPermissionStatus();
            print("permission dialog count: " + new PrefStore().getPermissionDialogCount(this));
            sdk.reportServerCode();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // A notification tapped while the Activity is running arrives here and is processed at
            // once.
            sdk.handleNewIntent(intent);
        }

        private String screenshot() {
            File file = new File(getCacheDir(), "screenshot.png");
            // A solid blue 64 by 64 bitmap compressed to PNG gives a small real image file to
            // upload.
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return file.getPath();
        }
    }

    @Test
    public void run() throws InterruptedException {
        // Notifications are off, as on a fresh install, so the SDK asks for them.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The launch intent push-1 with page event is held until reportServerCode runs in
        // onCreate.
        Intent opened = new Intent(GameActivityHandler.ACTION_OPEN_GAME).putExtra(GameActivityHandler.SEND_ID_KEY, "push-1").putExtra("page", "event");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, opened).setup();
        // newIntent goes through onNewIntent, so push-2 with page shop is reported and processed
        // at once.
        controller.newIntent(new Intent(GameActivityHandler.ACTION_OPEN_GAME).putExtra(GameActivityHandler.SEND_ID_KEY, "push-2").putExtra("page", "shop"));

        GameActivity game = controller.get();
        String[] shared = new String[1];
        // The share result is delivered through the main looper, so it appears only after the loop
        // below idles it.
        game.sdk.shareGame(game, new ResultCallback<String>() {
            @Override
            public void onSuccess(int code, String data) {
                shared[0] = "share result " + code + ": " + data;
            }

            @Override
            public void onFailure(int errCode, String message) {
                shared[0] = "share result " + errCode + ": " + message;
            }

            @Override
            public void onError(int code, String data) {
                // Errors are printed the same way as failures.
                onFailure(code, data);
            }
        });
        // Idles the main looper every 10 ms for up to 20 seconds until a share result is recorded;
        // if none arrives, null is printed.
        for (long end = System.currentTimeMillis() + 20000; shared[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(shared[0]);
        // Shows whether the share launched the platform app and with what text, and prints nothing
        // when startActivity failed or was never reached.
        Intent kakao = shadowOf(game).getNextStartedActivity();
        print("started " + (kakao == null ? "nothing" : kakao.getPackage() + ": " + kakao.getStringExtra(Intent.EXTRA_TEXT)));
    }
}
