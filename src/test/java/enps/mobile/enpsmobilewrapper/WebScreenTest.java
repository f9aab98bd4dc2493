package enps.mobile.enpsmobilewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9 to 17: the web screen, as MainActivity starts it; the page's calls go to the HTMLOUT bridge. */
public class WebScreenTest extends AppTest {
    private static final String BASE = "https://localhost:8443";
    private static final String LOGGED_IN = BASE + "/#ENPS";

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView web;
    private WebViewActivity.MyJavaScriptInterface page;

    private void open(boolean hasSSO) {
        prefs().edit().putString(app.getString(R.string.pref_webservice_endpoint), BASE).commit();
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("baseUrl", BASE)
                .putExtra("username", "alice").putExtra("password", "secret").putExtra("hasSSO", hasSSO);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        page = (WebViewActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");
    }

    private void pageFinished(String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private void logIn() {
        open(false);
        page.loginSuccess();
        web.loadUrl(LOGGED_IN);
        pageFinished(LOGGED_IN);
        scripts().clear();
    }

    @After
    public void closeWebScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String lastScript() {
        return scripts().get(scripts().size() - 1);
    }

    private void assertReturnedToLogin() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void loadsServerWithBridgeAndFillsLoginAfterPageFinished() {
        MainApplication.setDeviceTokenID("token-1");
        open(false);
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android 5.0; "));
        assertEquals(View.INVISIBLE, web.getVisibility());

        pageFinished(BASE);
        assertTrue(scripts().get(0).contains("HTMLOUT.DocReady()"));
        assertEquals("$(document).ready(function() { localStorage.setItem('username',\"alice\"); "
                + "localStorage.setItem('password',\"secret\"); localStorage.setItem('AppId','ANDROIDWRAPPER'); "
                + "localStorage.setItem('deviceTokenId','token-1'); });", lastScript());

        page.DocReady();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void leavingLoggedInPageReturnsToLogin() {
        open(false);
        pageFinished(LOGGED_IN);
        assertFalse(activity.isFinishing());
        pageFinished(BASE + "/login");
        assertReturnedToLogin();
    }

    @Test
    public void loginFailedReturnsToLoginUnlessSSO() {
        open(true);
        page.loginFailed();
        assertFalse(activity.isFinishing());
        closeWebScreen();

        open(false);
        page.loginFailed();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login attempt failed."));
        assertReturnedToLogin();
    }

    @Test
    public void logoutRemovesDeviceTokenAndReturnsToLogin() {
        open(true);
        page.logout();
        assertTrue(lastScript().contains("localStorage.removeItem('deviceTokenId')"));
        assertReturnedToLogin();
    }

    @Test
    public void clearAutoLoginForgetsPassword() {
        prefs().edit().putString(app.getString(R.string.pref_password), "secret")
                .putBoolean(app.getString(R.string.pref_remember_password), true).commit();
        open(false);
        page.clearAutoLogin();
        assertEquals("", prefs().getString(app.getString(R.string.pref_password), null));
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_remember_password), true));
    }

    @Test
    public void locationParamsAreKeptAndBadJsonClearsThem() {
        open(false);
        page.setLocationParams("{apptoken:'t', server:'s', database:'d', path:'p', username:'alice'}");
        assertEquals("t", MainApplication.getApptoken());
        assertEquals("s", MainApplication.getServer());
        assertEquals("d", MainApplication.getDatabase());
        assertEquals("p", MainApplication.getPath());
        assertEquals("ALICE", MainApplication.getUserID());
        page.setLocationParams("{apptoken:'t'}");
        assertNull(MainApplication.getApptoken());
        assertNull(MainApplication.getUserID());
    }

    private AlertDialog chooseFile(String languageSettings) {
        open(false);
        page.setLanguageSettings(languageSettings);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        page.OpenFileChooser();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertUploaded(byte[] data, String fileName) {
        assertTrue(lastScript(), lastScript().endsWith("uploadNativeMedia('" + Base64.encodeToString(data, Base64.NO_WRAP) + "', \"" + fileName + "\");"));
    }

    @Test
    public void uploadsBrowsedFileWithItsName() throws Exception {
        AlertDialog dialog = chooseFile("{MobileV3FileSelectOptionsTitle:'Aktion', MobileV3FileSelectBrowseFiles:'Dateien',"
                + " MobileV3FileSelectCapturePhoto:'Foto', MobileV3FileSelectCaptureVideo:'Video'}");
        assertEquals("Aktion", shadowOf(dialog).getTitle());
        assertEquals("Dateien", shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "notes.txt");
        Files.write(picked.toPath(), "attached".getBytes());
        Uri uri = FileProvider.getUriForFile(app, "enps.mobile.enpsmobilewrapper.fileprovider", picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertUploaded("attached".getBytes(), "notes.txt");

        int sent = scripts().size();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(sent, scripts().size());
    }

    private Uri capture(int item, String action, String extension) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        AlertDialog dialog = chooseFile("{}");
        assertEquals("Browse files", shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("enps.mobile.enpsmobilewrapper.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith(extension));
        return output;
    }

    @Test
    public void uploadsCapturedPhotoAsJpeg() throws Exception {
        Uri output = capture(1, MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        String fileName = output.getLastPathSegment();
        assertTrue(lastScript().endsWith(", \"" + fileName + "\");"));
        String b64 = lastScript().substring(lastScript().indexOf("uploadNativeMedia('") + 19, lastScript().lastIndexOf("', "));
        byte[] jpeg = Base64.decode(b64, Base64.NO_WRAP);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });
    }

    @Test
    public void uploadsCapturedVideo() throws Exception {
        Uri output = capture(2, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(video);
        }
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK, new Intent());
        assertUploaded(video, output.getLastPathSegment());
    }

    @Test
    public void savesAttachmentToDownloadsOnceAllowed() throws Exception {
        open(false);
        page.saveAttachment("{blob:'" + Base64.encodeToString("report".getBytes(), Base64.NO_WRAP) + "', filename:'report.txt'}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        assertFalse(saved.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals("report".getBytes(), Files.readAllBytes(saved.toPath()));
        assertEquals("The attachment is saved in Downloads. Please check it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAttachmentOutsideDownloadsOrBadJson() {
        open(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String data : new String[] { "{blob:'AAAA', filename:'../escaped.txt'}", "not json" }) {
            ShadowToast.reset();
            page.saveAttachment(data);
            assertEquals("Fail to save the attachment.", ShadowToast.getTextOfLatestToast());
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void pushWhileOpenAsksPageToOpenMessage() {
        logIn();
        controller.pause();
        controller.newIntent(new Intent(app, WebViewActivity.class).putExtra("type", "message").putExtra("guid", "g-7"));
        controller.resume();
        assertTrue(scripts().get(0).contains("localStorage.setItem('pushNotificationMessageGuid',\"g-7\")"));
        assertTrue(scripts().get(1).contains("globalViewController.navigation().openMessage(\"g-7\")"));
        assertTrue(scripts().get(2).contains("reconnectRTU()"));
    }

    @Test
    public void changedAddressAlertReturnsToLogin() {
        open(false);
        controller.pause();
        prefs().edit().putString(app.getString(R.string.pref_webservice_endpoint), "https://localhost:9443").commit();
        controller.resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertReturnedToLogin();
    }

    @Test
    public void outsideLinksOpenInBrowserAfterLogin() {
        logIn();
        page.setAuthAppUrl("https://auth.localhost");
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/help"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://auth.localhost/sign-in"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (String link : new String[] { "https://elsewhere.localhost/page", "https://elsewhere.localhost/share?from=" + BASE }) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
        }
    }

    private Boolean geolocation(int firstButton, int secondButton) {
        open(false);
        page.setLanguageSettings("{MobileV3GeolocationTitle:'Location', MobileV3GeolocationRequest:'Share?',"
                + " MobileV3GeolocationAllowBtn:'Allow', MobileV3GeolocationSecondRequest:' wants it',"
                + " MobileV3GeolocationPositiveBtn:'Yes', MobileV3GeolocationNegativeBtn:'No'}");
        Boolean[] allowed = { null };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE, (origin, allow, retain) -> allowed[0] = allow);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share?", shadowOf(first).getMessage());
        first.getButton(firstButton).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        if (second != first) {
            assertEquals(BASE + " wants it", shadowOf(second).getMessage());
            second.getButton(secondButton).performClick();
            idle();
        }
        return allowed[0];
    }

    @Test
    public void geolocationAsksTwiceThenGrantsOrRefuses() {
        assertEquals(true, geolocation(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE));
        closeWebScreen();
        assertEquals(false, geolocation(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void backGoesBackInHistoryOrCloses() {
        open(false);
        ShadowWebView shadow = shadowOf(web);
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
