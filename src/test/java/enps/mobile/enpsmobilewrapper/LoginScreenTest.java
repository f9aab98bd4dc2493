package enps.mobile.enpsmobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 0 to 8: the login screen, against the server stand-in. */
public class LoginScreenTest extends AppTest {

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launcher);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static boolean showing(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private MainActivity connect(String address) {
        MainActivity activity = launch().get();
        type(activity, R.id.endpointAddressField, address);
        click(activity, R.id.connectToService);
        return activity;
    }

    /** Logs in once through the login form with both "remember" boxes checked. */
    private void remember(String address, String username, String password) {
        MainActivity activity = connect(address);
        type(activity, R.id.usernameField, username);
        type(activity, R.id.passwordField, password);
        ((CheckBox) activity.findViewById(R.id.passwordCheck)).setChecked(true);
        click(activity, R.id.loginButton);
        webScreen(activity);
    }

    private static Intent webScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherOpensAddressForm() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = launch(launcher).get();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertTrue(showing(activity, R.id.webserviceForm));
        assertFalse(showing(activity, R.id.loginForm));
    }

    @Test
    public void connectSavesTrimmedAddressAndShowsLoginForm() throws Exception {
        String address = server(true, null);
        MainActivity activity = connect("  " + address + "/ ");
        assertTrue(showing(activity, R.id.loginForm));
        assertEquals(address, prefs().getString(app.getString(R.string.pref_webservice_endpoint), null));
    }

    @Test
    public void wrongOrEmptyAddressShowsToastAndAddressForm() throws Exception {
        for (String address : new String[] { server(true, null) + "/wrong", " " }) {
            MainActivity activity = connect(address);
            assertEquals("Incorrect server URL. Please check it.", ShadowToast.getTextOfLatestToast());
            assertTrue(showing(activity, R.id.webserviceForm));
            ShadowToast.reset();
        }
    }

    @Test
    public void singleSignOnOpensWebScreenWithoutCredentials() throws Exception {
        String address = server(true, "{\"provider\":\"azure\"}");
        Intent intent = webScreen(connect(address));
        assertTrue(intent.getBooleanExtra("hasSSO", false));
        assertEquals(address, intent.getStringExtra("baseUrl"));
        assertNull(intent.getStringExtra("username"));
        assertNull(intent.getStringExtra("password"));
    }

    @Test
    public void loginOpensWebScreenAndRemembersWhatIsChecked() throws Exception {
        String address = server(true, null);
        MainActivity activity = connect(address);
        type(activity, R.id.usernameField, " alice ");
        type(activity, R.id.passwordField, "secret");
        ((CheckBox) activity.findViewById(R.id.usernameCheck)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.passwordCheck)).setChecked(true);
        click(activity, R.id.loginButton);

        Intent intent = webScreen(activity);
        assertEquals(address, intent.getStringExtra("baseUrl"));
        assertEquals("alice", intent.getStringExtra("username"));
        assertEquals("secret", intent.getStringExtra("password"));
        assertFalse(intent.getBooleanExtra("hasSSO", true));
        assertEquals("", prefs().getString(app.getString(R.string.pref_username), null));
        String stored = prefs().getString(app.getString(R.string.pref_password), "");
        assertTrue(stored.length() > 0 && !stored.contains("secret"));
    }

    @Test
    public void loginRefusesEmptyPasswordAndInsecureAddress() throws Exception {
        MainActivity activity = connect(server(true, null));
        type(activity, R.id.usernameField, "alice");
        click(activity, R.id.loginButton);
        assertEquals("Username and password can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(showing(activity, R.id.loginForm));

        prefs().edit().clear().commit();
        activity = connect(server(false, null));
        type(activity, R.id.usernameField, "alice");
        type(activity, R.id.passwordField, "secret");
        click(activity, R.id.loginButton);
        assertEquals("Endpoint must be a secure address.", ShadowToast.getTextOfLatestToast());
        assertTrue(showing(activity, R.id.webserviceForm));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rememberedPasswordLogsInByItself() throws Exception {
        remember(server(true, null), "alice", "secret");
        Intent intent = webScreen(launch().get());
        assertEquals("alice", intent.getStringExtra("username"));
        assertEquals("secret", intent.getStringExtra("password"));
    }

    @Test
    public void returnFromWebScreenForgetsPasswordAndShowsLoginForm() throws Exception {
        remember(server(true, null), "alice", "secret");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Intent started = webScreen(activity);
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        controller.resume();
        idle();

        assertTrue(showing(activity, R.id.loginForm));
        assertEquals("alice", ((EditText) activity.findViewById(R.id.usernameField)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordField)).getText().toString());
        assertEquals("", prefs().getString(app.getString(R.string.pref_password), null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyLabelOpensBrowser() throws Exception {
        MainActivity activity = connect(server(true, null));
        click(activity, R.id.copyrightLabel);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().startsWith("http"));
    }

    @Test
    public void changedAddressAlertReconnects() throws Exception {
        String address = server(true, "{\"provider\":\"azure\"}");
        prefs().edit().putString(app.getString(R.string.pref_webservice_endpoint), address)
                .putString(app.getString(R.string.pref_last_webservice_endpoint), "https://localhost:1").commit();
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(webScreen(activity).getBooleanExtra("afterReconnect", false));
    }

    @Test
    public void pushExtrasReachWebScreen() throws Exception {
        remember(server(true, null), "alice", "secret");
        Intent push = new Intent(app, MainActivity.class).putExtra("type", "message").putExtra("guid", "g-1");
        Intent intent = webScreen(launch(push).get());
        assertEquals("message", intent.getStringExtra("type"));
        assertEquals("g-1", intent.getStringExtra("guid"));
    }
}
