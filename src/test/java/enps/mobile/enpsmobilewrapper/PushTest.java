package enps.mobile.enpsmobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import enps.mobile.enpsmobilewrapper.fcm.ENPSFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 18 and 19: Firebase's start and token, and notifications from data messages. */
public class PushTest extends AppTest {
    private final ENPSFirebaseMessagingService service = Robolectric.setupService(ENPSFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static RemoteMessage message(String text, String guid) {
        Bundle data = new Bundle();
        data.putString("message", text);
        data.putString("type", "message");
        data.putString("guid", guid);
        return new RemoteMessage(data);
    }

    private ActivityController<WebViewActivity> openWebScreen() {
        String base = "https://localhost:8443";
        prefs().edit().putString(app.getString(R.string.pref_webservice_endpoint), base).commit();
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("baseUrl", base)).setup();
    }

    private Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void firebaseStartsWithOptionsFromGoogleServicesJson() {
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        assertEquals("enps-placeholder", options.getProjectId());
        assertEquals("1:000000000000:android:0000000000000000", options.getApplicationId());
        assertEquals("AIzaPLACEHOLDER-REPLACE-WITH-REAL-KEY00", options.getApiKey());
        assertEquals("enps-placeholder.appspot.com", options.getStorageBucket());
    }

    @Test
    public void newTokenReachesThePage() {
        service.onNewToken("token-from-firebase");
        WebView web = openWebScreen().get().findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost:8443");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("localStorage.setItem('deviceTokenId','token-from-firebase')"));
    }

    @Test
    public void messagesPostNotificationsThatOpenTheApp() {
        ActivityController<WebViewActivity> web = openWebScreen().pause().stop();
        service.onMessageReceived(message("Story changed", "g-1"));
        web.destroy();
        service.onMessageReceived(message("Story moved", "g-2"));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(posted.get(0).getChannelId()).getImportance());
        assertEquals("Story changed", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        Intent toWebScreen = tap(posted.get(0));
        assertEquals(WebViewActivity.class.getName(), toWebScreen.getComponent().getClassName());
        assertEquals("g-1", toWebScreen.getStringExtra("guid"));
        Intent toLogin = tap(posted.get(1));
        assertEquals(MainActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("message", toLogin.getStringExtra("type"));
        assertEquals("g-2", toLogin.getStringExtra("guid"));
    }

    @Test
    public void nothingIsPostedWhileWebScreenIsActive() {
        ActivityController<WebViewActivity> web = openWebScreen();
        service.onMessageReceived(message("Story changed", "g-1"));
        web.pause().stop().destroy();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
