package enps.mobile.enpsmobilewrapper;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
    public static final String TAG = "ENPSWrapper";

    private static int notificationID;
    private static String deviceTokenID = "";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this, getFirebaseOptions(this));
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        deviceTokenID = task.getResult();
                    }
                });
    }

    public static FirebaseOptions getFirebaseOptions(Context context) {
        FirebaseOptions options = null;
        try {
            InputStream is = context.getResources().openRawResource(R.raw.google_services);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject globalJsonObject = new JSONObject(json);

            JSONObject projectObject = globalJsonObject.getJSONObject("project_info");
            String projectID = projectObject.getString("project_id");
            String storageBucket = projectObject.getString("storage_bucket");
            String databaseURL = projectObject.getString("firebase_url");

            JSONArray clientArray = globalJsonObject.getJSONArray("client");
            JSONObject clientJSONObject = clientArray.getJSONObject(0);
            JSONObject clientInfoObj = clientJSONObject.getJSONObject("client_info");
            String appID = clientInfoObj.getString("mobilesdk_app_id");

            JSONArray apiKeyArray = clientJSONObject.getJSONArray("api_key");
            JSONObject apiKeyJSON = apiKeyArray.getJSONObject(0);

            String apiKey = apiKeyJSON.getString("current_key");

            options = new FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setApplicationId(appID)
                    .setDatabaseUrl(databaseURL)
                    .setStorageBucket(storageBucket)
                    .setProjectId(projectID)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return options;
    }

    private static String apptoken;

    public static String getApptoken() {
        return apptoken;
    }

    private static String server;

    public static String getServer() {
        return server;
    }

    private static String database;

    public static String getDatabase() {
        return database;
    }

    private static String path;

    public static String getPath() {
        return path;
    }

    private static String userID;

    public static String getUserID() {
        return userID;
    }

    public static String getDeviceTokenID() {
        return deviceTokenID;
    }

    public static void setDeviceTokenID(String deviceTokenID) {
        MainApplication.deviceTokenID = deviceTokenID;
    }

    public static int getNotificationID() {
        return notificationID++;
    }

    private static String appData;

    public static void setAppData(String s) {
        appData = s;
        if (appData != null) {
            try {
                JSONObject jsonAppData = new JSONObject(appData);
                apptoken = jsonAppData.getString("apptoken");
                server = jsonAppData.getString("server");
                database = jsonAppData.getString("database");
                path = jsonAppData.getString("path");
                userID = jsonAppData.getString("username").toUpperCase();
            } catch (JSONException e) {
                apptoken = null;
                server = null;
                database = null;
                path = null;
                userID = null;
            }
        }
    }
}
