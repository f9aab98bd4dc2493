package enps.mobile.enpsmobilewrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import enps.keystore.AndroidKeyStoreStandIn;
import enps.server.ServerStandIn;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** Runs the app under Robolectric with the server stand-in's certificate trusted and the Keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    private static SSLContext ssl;
    private final List<ServerStandIn> servers = new ArrayList<>();
    protected final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /** Keeps every script the app evaluates; Robolectric's WebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void runAsyncTasksInPlace() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecordingWebView.scripts.clear();
        if (ssl == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/stand-in.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Each test has its own files folder: FileProvider's static cache of roots must not outlive it. */
    @After
    public void stopServersAndResetStatics() throws Exception {
        servers.forEach(ServerStandIn::stop);
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        FirebaseApp.clearInstancesForTest();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the server stand-in over HTTPS, or plain HTTP, with the given SSO settings (null: none). */
    protected String server(boolean https, String ssoSettings) throws Exception {
        ServerStandIn server = new ServerStandIn(https ? ssl : null, ssoSettings);
        servers.add(server);
        return server.baseUrl();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> scripts() {
        return RecordingWebView.scripts;
    }
}
