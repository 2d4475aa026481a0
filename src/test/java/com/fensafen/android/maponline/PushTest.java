/*
 * Robolectric tests of push messaging: opening the map starts RegistrationIntentService, whose
 * token is saved in preferences and sent to the backend under the current user token, again on
 * login and after a token refresh. Incoming GCM messages become notifications only when addressed
 * to the current user, each opening the screen for its action and data id, with collapse keys
 * deciding which ones replace each other.
 */
package com.fensafen.android.maponline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest extends AppTestBase {

    private String savedGcmToken() {
        // Read back from the app's private preferences; empty when no token is saved.
        return app.getSharedPreferences("com.fensafen.android.maponline", Context.MODE_PRIVATE).getString("gcmToken", "");
    }

    @Test
    public void mapRegistersForPushAndLoginsAndRefreshesSendTheToken() {
        openMap();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric only records the start, so the intent is handled here by calling
        // onHandleIntent.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        String token = savedGcmToken();
        String anonymous = app.getUserToken();
        // The backend keys tokens by user token, so the anonymous user's comes first.
        waitFor("the token at the backend", () -> token.equals(backend.gcmTokens.get(anonymous)));
        assertTrue(GcmPubSub.getInstance(app).isSubscribed(token, "/topics/global"));

        app.loginUserByTokenAndId(1, "seed-token-alice");
        // Logging in sends the saved token under the new user token.
        waitFor("the saved token sent for the login", () -> token.equals(backend.gcmTokens.get("seed-token-alice")));

        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setClass(app, MyInstanceIDListenerService.class);
        // A token refresh saves a different token, sends it and starts the registration service
        // again.
        Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        String refreshed = savedGcmToken();
        assertNotEquals(token, refreshed);
        waitFor("the new token at the backend", () -> refreshed.equals(backend.gcmTokens.get("seed-token-alice")));
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds the message the GCM receiver would deliver and runs MyGcmListenerService on it;
     * notification_id is always 9.
     */
    private void push(String toUser, String action, String dataId, String collapseKey) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class)
                .putExtra("from", "000000000000").putExtra("title", "Request " + action).putExtra("message", "Pickup at 10:00")
                .putExtra("to_user_id", toUser).putExtra("do_action", action).putExtra("data_id", dataId)
                .putExtra("notification_id", "9").putExtra("collapse_key_id", collapseKey);
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private static Intent opens(Notification n) {
        // The intent saved in the notification's PendingIntent, that is, the screen a tap opens.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushForTheUserShowsANotificationThatOpensItsScreen() {
        // No screen is opened; the application's own start makes the anonymous user.
        waitFor("anonymous login", () -> app.isUserAnonymous() == 1);
        String me = app.getCurrentUserId().toString();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push("999", "open_request", "55", "0");
        assertEquals("a push for someone else shows nothing", 0, shadowOf(notifications).size());

        // A push for the current user is shown, opens QueriesList for request 55 and reports
        // status 1 for notification 9 to the backend.
        push(me, "open_request", "55", "0");
        Notification request = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Request open_request", shadowOf(request).getContentTitle());
        assertEquals("Pickup at 10:00", shadowOf(request).getContentText());
        assertEquals(QueriesList.class.getName(), opens(request).getComponent().getClassName());
        assertEquals(55, opens(request).getIntExtra("EXTRA_OPEN_REQUEST_ID", 0));
        waitFor("the status at the backend", () -> backend.notifications.containsKey(9) && "1".equals(backend.notifications.get(9)[0]));

        // Collapse key 0 does not replace: the second request shows beside the first.
        push(me, "open_request", "56", "0");
        Set<Integer> opened = new HashSet<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            opened.add(opens(n).getIntExtra("EXTRA_OPEN_REQUEST_ID", 0));
        }
        assertEquals("each request opens its own", Set.of(55, 56), opened);

        // Both pushes share collapse key 30, so the second replaces the first under id 30, giving
        // three in all.
        push(me, "open_vehicle", "55", "30");
        push(me, "message_dialog", "55", "30");
        assertEquals("the collapse key replaced the shown one", 3, shadowOf(notifications).size());
        Notification dialog = shadowOf(notifications).getNotification(30);
        assertEquals("Request message_dialog", shadowOf(dialog).getContentTitle());
        // message_dialog opens the map rather than a list.
        assertEquals(MapsActivity.class.getName(), opens(dialog).getComponent().getClassName());
    }
}
