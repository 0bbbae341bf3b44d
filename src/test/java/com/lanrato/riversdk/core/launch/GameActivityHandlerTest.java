/*
 * Tests the notification-permission schedule of GameActivityHandler and its handling of
 * notification intents, using a subclass that records calls instead of acting on them. Each test
 * initializes the handler with the application context. Permission checks combine the system
 * notification setting with a dialog count and time kept in the handler's PrefStore. The intent
 * tests expect send ids to be reported at once, launch-intent data to be held until
 * reportServerCode, and new intents to be processed immediately.
 */
package com.lanrato.riversdk.core.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.prefs.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityHandlerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /** The game's part: records what the SDK hands it. */
    static class RecordingHandler extends GameActivityHandler {
        /**
         * Counts showPermissionDialog calls, which are the only visible effect of a permission
         * check here.
         */
        int dialogs;
        final List<String> sendIds = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();

        @Override
        public void showPermissionDialog(Context context) {
            dialogs++;
        }

        @Override
        public void shareGame(Activity activity, ResultCallback<String> callback) {
            // Sharing is not exercised by these tests, so any call to it throws.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void handleSendId(String sendid) {
            sendIds.add(sendid);
        }

        @Override
        protected void processBundle(Bundle bundle) {
            bundles.add(bundle);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingHandler handler = new RecordingHandler();

    @Before
    public void setUp() {
        // initialize runs before every test and ahead of any other handler call.
        handler.initialize(context);
    }

    private static Intent notification(String action, String page) {
        // Each notification carries send id send-1, a String page and an int level, so the tests
        // can tell which extras are kept.
        return new Intent(action).putExtra(GameActivityHandler.SEND_ID_KEY, "send-1").putExtra("page", page).putExtra("level", 3);
    }

    @Test
    public void permissionDialogFollowsItsSchedule() {
        PrefStore storage = handler.storage;
        // Notifications are turned off so that the permission check considers showing the dialog.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The schedule asserted below: count 0 shows at once; count 1 waits inside 7 days; count 3
        // shows after 8 days; count 4 waits at 29 days and shows at 31. Each dialog raises the
        // count by one.
        handler.checkPermissionStatus();
        assertEquals("count 0 shows at once", 1, handler.dialogs);
        assertEquals(1, storage.getPermissionDialogCount(context));
        handler.checkPermissionStatus();
        assertEquals("count 1 inside 7 days waits", 1, handler.dialogs);

        // Writing the count and the last time directly moves the schedule forward without waiting
        // real days.
        storage.setPermissionDialogCount(context, 3);
        storage.setLastPermissionDialogTime(context, System.currentTimeMillis() - 8 * DAY);
        handler.checkPermissionStatus();
        assertEquals("count 3 past 7 days shows", 2, handler.dialogs);
        assertEquals(4, storage.getPermissionDialogCount(context));

        storage.setLastPermissionDialogTime(context, System.currentTimeMillis() - 29 * DAY);
        handler.checkPermissionStatus();
        assertEquals("count 4 inside 30 days waits", 2, handler.dialogs);
        storage.setLastPermissionDialogTime(context, System.currentTimeMillis() - 31 * DAY);
        handler.checkPermissionStatus();
        assertEquals("count 4 past 30 days shows", 3, handler.dialogs);
        assertEquals(5, storage.getPermissionDialogCount(context));

        // Once notifications are allowed, the check shows nothing and resets the count to 0, so a
        // later refusal begins again at the show-at-once step.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        handler.checkPermissionStatus();
        assertEquals("allowed never shows", 3, handler.dialogs);
        assertEquals("allowed resets the count", 0, storage.getPermissionDialogCount(context));
    }

    @Test
    public void openedNotificationIsKeptAndReportedOnce() {
        // An ACTION_OPEN_GAME launch intent reports its send id at once but keeps its other data
        // until reportServerCode.
        handler.handleIntent(notification(GameActivityHandler.ACTION_OPEN_GAME, "shop"));
        assertEquals(List.of("send-1"), handler.sendIds);
        assertTrue(handler.bundles.isEmpty());

        handler.reportServerCode();
        // The second report hands over nothing, so kept data is delivered exactly once.
        handler.reportServerCode();
        assertEquals(1, handler.bundles.size());
        Bundle bundle = handler.bundles.get(0);
        assertEquals("shop", bundle.getString("page"));
        assertEquals("send-1", bundle.getString(GameActivityHandler.SEND_ID_KEY));
        // The int extra level is dropped, because only String extras reach processBundle.
        assertFalse("only String extras are kept", bundle.containsKey("level"));
    }

    @Test
    public void newIntentIsHandledAtOnceAndClearsKeptData() {
        handler.handleIntent(notification(GameActivityHandler.ACTION_OPEN_GAME, "shop"));
        // A new intent reports its send id and is processed at once. It also discards the data
        // kept from the launch intent, so the later reportServerCode adds nothing.
        handler.handleNewIntent(notification(GameActivityHandler.ACTION_OPEN_GAME, "bag"));
        assertEquals(List.of("send-1", "send-1"), handler.sendIds);
        assertEquals(1, handler.bundles.size());
        assertEquals("bag", handler.bundles.get(0).getString("page"));

        handler.reportServerCode();
        assertEquals(1, handler.bundles.size());
    }

    @Test
    public void otherActionsAndIntentsWithoutExtrasAreIgnored() {
        // Intents with another action, and ACTION_OPEN_GAME intents without extras, report no send
        // id and keep no data.
        handler.handleIntent(notification("OTHER", "shop"));
        handler.handleIntent(new Intent(GameActivityHandler.ACTION_OPEN_GAME));
        handler.handleNewIntent(notification("OTHER", "bag"));
        handler.handleNewIntent(new Intent(GameActivityHandler.ACTION_OPEN_GAME));
        handler.reportServerCode();
        assertTrue(handler.sendIds.isEmpty());
        assertTrue(handler.bundles.isEmpty());
    }
}
