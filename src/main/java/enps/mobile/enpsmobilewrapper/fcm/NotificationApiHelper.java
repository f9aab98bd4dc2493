/*
 * Static wrappers around the notification channel constructor and an activity's
 * permission-rationale check.
 */
package enps.mobile.enpsmobilewrapper.fcm;

import android.app.NotificationChannel;

import enps.mobile.enpsmobilewrapper.WebViewActivity;

 public final class NotificationApiHelper {

    // Nothing needs to be prepared before a channel is created.
    public static void init() {
    }

    /**
     * True when the activity should explain why it needs the named permission before asking again.
     */
    public static boolean shouldShowRationale(WebViewActivity webViewActivity, String name) {
        return webViewActivity.shouldShowRequestPermissionRationale( name );
    }

    /**
     * Needs Android 8.0 or later, so the caller checks the SDK version first.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(
                id,
                name,
                importance
        );
    }

}
