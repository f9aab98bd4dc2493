/*
 * Hosts a full-screen WebView that loads the base URL passed in the launching intent. Until the
 * page reaches a URL containing "#ENPS", it seeds the page's localStorage with credentials and a
 * device token. The page calls into Java through the HTMLOUT bridge to report login state, open
 * the media picker, save attachments and pass language strings and an auth URL. Java calls into
 * the page only through loadJavascript, which runs scripts on the UI thread. Gallery and camera
 * results come back in onActivityResult, are Base64 encoded and handed to the page's upload field.
 * onResume checks the stored endpoint against the loaded one, and static fields let other code see
 * whether an instance is active, destroyed or current.
 */
package enps.mobile.enpsmobilewrapper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import enps.mobile.enpsmobilewrapper.util.CloseEnpointAlertInterface;
import enps.mobile.enpsmobilewrapper.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CloseEnpointAlertInterface so the alert raised by Utils.showDiffEndpointAlert in
 * onResume can call back onAlertClose, which forces a return to login.
 */
public class WebViewActivity extends Activity implements CloseEnpointAlertInterface {
	/**
	 * The three request codes must stay distinct: onActivityResult uses them to choose between
	 * reading a content URI, re-encoding a photo file and copying a video file.
	 */
	private final static int GALLERY_RESULT_CODE = 1;
	private final static int CAMERA_IMAGE_RESULT_CODE = 2;
	private final static int CAMERA_VIDEO_RESULT_CODE = 3;
	/**
	 * Message "what" value that the showWebView handler checks before making the WebView visible.
	 */
	public static final int SET_VISIBLE = 1;
	
	/**
	 * Pending push notification guid and type, from the launch intent or setExtra. onPageFinished
	 * saves them into the page once logged in, then clears both so they are handled only once.
	 */
	private String _pushGuid;
	private String _pushType;

	private String _baseUrl;
	/**
	 * Set by the page through setAuthAppUrl; links under this address are kept inside the WebView
	 * instead of going to an external app.
	 */
	private String _authAppUrl;
	/**
	 * Starts empty, so every getString on it throws JSONException and callers fall back to their
	 * built-in texts until setLanguageSettings supplies real strings.
	 */
	private JSONObject _languageSettingsJson = new JSONObject();
	private String _username;
	private String _password;
	private String locationDataStr;
	/**
	 * When true, a non-forced returnToLogin only clears cookies and leaves this activity open.
	 */
	private boolean hasSSO;

	/**
	 * Becomes true through loginSuccess or when a finished page URL contains "#ENPS". It becomes
	 * false when a finished URL drops "#ENPS" or login fails.
	 */
	private Boolean _loggedIn = false;
	/**
	 * Set only by the bridge login callbacks and cleared on logout detection;
	 * shouldOverrideUrlLoading sends outside links to other apps only while this is true.
	 */
	private Boolean loggedInWeb = false;
	private Boolean _backCalled;
	/**
	 * One-shot flag from the intent: the first onPageFinished strips stored credentials from
	 * localStorage and then resets it.
	 */
	private boolean afterReconnect = false;

	private WebView _enpsWebView;

	/**
	 * Most recently created instance, assigned in onCreate; setLanguageSettings uses it when
	 * requesting the notification permission.
	 */
	private static WebViewActivity currentActivity;
	
	/**
	 * Starts true so isWebDestroyed reports true before any instance has resumed with a matching
	 * endpoint.
	 */
	private static boolean destroyed = true;
	private static boolean fellAsleep;
	private static boolean active;
	
	/**
	 * Preference keys and file name loaded from string resources in onCreate; they are null until
	 * then, and onResume depends on them.
	 */
	private String SETTINGS_KEY_WEBSERVICE	= null;
	private String SETTINGS_KEY_LAST_WEBSERVICE	= null;
	private String SETTINGS_PREF_FILE	= null;
	
	/**
	 * Only the names "guid" and "type" are recognised; a null or other name is ignored, and a null
	 * value clears the pending field.
	 */
	public void setExtra(String name, String value){
		if(name != null && name.equals("guid")) {
			_pushGuid = value;
		}
		
		else if(name != null && name.equals("type")) {
			_pushType = value;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before onResume runs, because onResume opens the preference file with these keys.
		SETTINGS_KEY_WEBSERVICE	= getString(R.string.pref_webservice_endpoint);
		SETTINGS_KEY_LAST_WEBSERVICE = getString(R.string.pref_last_webservice_endpoint);
		SETTINGS_PREF_FILE = getString(R.string.pref_file_name);
		
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		currentActivity = this;

		Intent intent = getIntent();
		
		_baseUrl = intent.getStringExtra("baseUrl");
		_username = intent.getStringExtra("username");
		_password = intent.getStringExtra("password");
		hasSSO = intent.getBooleanExtra("hasSSO", false);
		afterReconnect = intent.getBooleanExtra("afterReconnect", false);
		
		_pushGuid = intent.getStringExtra("guid");
		_pushType = intent.getStringExtra("type");
		// Removing the push extras here stops onResume, which reads the same intent, from treating
		// them as a second arrival; the values stay pending in _pushGuid/_pushType.
		intent.removeExtra("guid");
		intent.removeExtra("type");

		setContentView(R.layout.activity_fullscreen);

		_loggedIn = false;
		_backCalled = false;

		_enpsWebView = findViewById(R.id.webView);
		// Needs _enpsWebView already found, because it configures the view and starts loading
		// _baseUrl.
		initWebView();

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so onResume's getIntent sees the push extras of the new
	    // intent rather than the original one.
	    setIntent(intent);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        SharedPreferences authprefs = getSharedPreferences(SETTINGS_PREF_FILE, Context.MODE_PRIVATE);
		String currentEndpoint = authprefs.getString(SETTINGS_KEY_WEBSERVICE, "");
		// Both sides go through Utils.processEndpointString, and the comparison below also trims
		// and lower-cases them, so case or surrounding spaces alone do not count as a different
		// endpoint.
		currentEndpoint = Utils.processEndpointString(currentEndpoint);
		_baseUrl = Utils.processEndpointString(_baseUrl);
		
		if(currentEndpoint.trim().toLowerCase().equals(_baseUrl.trim().toLowerCase())) {
	        // Activity is showing
	        destroyed = false;
	        active = true;
	        
	        Intent intent = getIntent();
			// The extras are removed whether or not they are handled, so a later resume with the
			// same intent does not repeat them.
			String pushData = intent.getStringExtra("guid");
			String pushType = intent.getStringExtra("type");
			intent.removeExtra("guid");
			intent.removeExtra("type");
	    	
	        // A push arriving here is acted on only when the page is already logged in and both
	        // guid and type are present.
	        if(this._loggedIn && pushData != null && pushType != null) {
	        	Log.i("onStart", "guid: " + pushData);
	        	if(pushType.equals("message")) {
	        		savePushData(pushData);
	        		if(this._loggedIn) {
	        			// The page's message view is opened only when the loaded URL contains
	        			// "#ENPS". JSONObject.quote turns the guid into an escaped JS string
	        			// literal, and the script checks that globalViewController and its
	        			// navigation exist first.
	        			if(this._enpsWebView.getOriginalUrl().contains("#ENPS")) {
	        				String openJS = "function() { " + "     if (globalViewController && globalViewController.navigation()) { " + "        globalViewController.navigation().openMessage(" + JSONObject.quote(pushData) + "); " + "    } " +  "}";
	        				docReadyLoadJS(openJS);
	        			}
	        		}	
	        	} 
	        	
	        	// Cleared so onPageFinished does not save the same push a second time.
	        	_pushType = null;
				_pushGuid = null;
	        }
		    
		    // On each matching resume while logged in, the page is asked to call reconnectRTU if
		    // it defines one.
		    if(this._loggedIn) {
		    	String enpsRTUJS = "function() { " +
		    	                   	"    if (reconnectRTU) { " + 
		    	                   	"        reconnectRTU(); " + 
		    	                   	"    }" +
		    	                   "}";
		    	
		    	docReadyLoadJS(enpsRTUJS);
		    }
		} else {
			// The stored endpoint differs from the loaded one: this activity adopts it and writes
			// it to both the current and last endpoint keys. commit writes synchronously, before
			// the alert appears; closing the alert leads to onAlertClose.
			this._baseUrl = currentEndpoint;
			SharedPreferences.Editor editor = authprefs.edit();
			editor.putString(SETTINGS_KEY_WEBSERVICE, Utils.processEndpointString(currentEndpoint));
			editor.putString(SETTINGS_KEY_LAST_WEBSERVICE, Utils.processEndpointString(currentEndpoint));
			editor.commit();
			
			Utils.showDiffEndpointAlert(this, this);
		}	
    }
	
	/**
	 * Stores the guid in the page's localStorage under pushNotificationMessageGuid, run once the
	 * document is ready.
	 */
	public void savePushData(String guid) {
    	String ls = "function() { " +  "    localStorage.setItem('pushNotificationMessageGuid'," + JSONObject.quote(guid) + ");" + "}";
    	docReadyLoadJS(ls);
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // Stopped but not destroyed: isActive reports false and isWebDestroyed reports false until
        // onDestroy.
        active = false;
        destroyed = false;
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        active = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * True from a resume with a matching endpoint until onStop or onDestroy.
     */
    static public boolean isActive() {
    	return active;
    }

    static public boolean isWebDestroyed() {
    	return destroyed;
    }

	public static WebViewActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void fallingAsleep() {
		fellAsleep = true;
	}

	/**
	 * An empty message shows no toast. Cookies are always cleared, and exceptions from that are
	 * ignored. The token removal and finishing with RESULT_CANCELED happen only without SSO or
	 * when forcelogout is true.
	 */
	private void returnToLogin(String message, boolean forcelogout) {
		if (!message.isEmpty()) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			try {
				// A null callback means no notification is sent when removal completes.
				cookieManager.removeAllCookies(null);
			} catch (Exception e) {
			}
		}

		// Remove deviceTokenId upon logout
		if (!this.hasSSO || forcelogout) {
			String blankTokenJS = "function() { localStorage.removeItem('deviceTokenId'); }";
			docReadyLoadJS(blankTokenJS);
			Intent returnIntent = new Intent();
			// RESULT_CANCELED is what the launching activity receives from every logout or failed
			// login path through here.
			this.setResult(RESULT_CANCELED, returnIntent);
			finish();
		}

	}

	@Override
	public void onAlertClose() {
		// Forced, so the activity finishes even when SSO is in use.
		this.returnToLogin("", true);
	}

	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Path and name of the capture file, set by createImageFile. The camera branches of
	 * onActivityResult read them, so a capture must start through takeActionFromCamera.
	 */
	public String mCurrentPhotoPath;
	public String mCurrentPhotoName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A cancelled result returns before any request code is checked.
		if (resultCode == Activity.RESULT_CANCELED) {
            unbindUploadEvent();
            return;
        }

		// CHECK RETURNED FILE TYPE
		if(requestCode == GALLERY_RESULT_CODE || requestCode == CAMERA_IMAGE_RESULT_CODE || requestCode == CAMERA_VIDEO_RESULT_CODE) {
		
			// SETUP RETURN FILE VALUES
			byte[] fileBytes = null;
			String fileName;
			DataInputStream dis = null;
			BufferedInputStream bis = null;
			FileInputStream fis = null;
			BufferedOutputStream bos2 = null;
			ByteArrayOutputStream baos2 = null;
			byte[] chunk;
			InputStream iStream = null;
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Default upload name, a timestamp after "file_". It is replaced by the display name
			// for gallery picks and by the capture file name for camera results.
			fileName = "file_"+timeStamp;
			
			// CHECK DATA
			if(requestCode == GALLERY_RESULT_CODE) {
				if (intent != null) {
		
					Uri filePath = intent.getData();
			
					try {
						// Without READ_EXTERNAL_STORAGE nothing is read, fileBytes stays null and
						// the flow ends in unbindUploadEvent below.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			
							iStream = getContentResolver().openInputStream(filePath);
							fileBytes = readBytes(iStream);
				
							// The picked item's DISPLAY_NAME column becomes the name passed to the
							// page.
							Cursor returnCursor = getContentResolver().query(filePath, null, null, null, null);
							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							returnCursor.moveToFirst();
							fileName = returnCursor.getString(nameIndex);
							returnCursor.close();
						}
			
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
					} finally {
						if (iStream != null) {
							try {
								iStream.close();
							} catch (Exception e) {}
						}
					}
				}
		
			}
			  
			else if(requestCode == CAMERA_IMAGE_RESULT_CODE) {
				
				// COMPRESS IMAGE
				Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
				ByteArrayOutputStream blob = null;
				// Re-encodes the captured photo as JPEG at quality 50 of 100. If the file could
				// not be decoded, the bitmap is null, compress throws inside this try, and
				// fileBytes stays null.
				try {
					blob = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, blob);
					fileBytes = blob.toByteArray();
		
					bitmap.recycle();
					fileName = mCurrentPhotoName;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (blob != null) {
						try {
							blob.flush();
							blob.close();
						} catch (Exception e) {}
				    }
				}
		
			} else if(requestCode == CAMERA_VIDEO_RESULT_CODE) {
				
				// GET VIDEO STREAM
				try {
					// Copies the whole captured video file into memory in 1024-byte chunks, then
					// takes the buffered bytes as the upload payload.
					fis = new FileInputStream(mCurrentPhotoPath);
					bis = new BufferedInputStream(fis);
					dis = new DataInputStream(bis);
					baos2 = new ByteArrayOutputStream();
					bos2 = new BufferedOutputStream(baos2);
		
					chunk = new byte[1024];
					// read video from file
					while (dis.available() != 0) {
						int bytes = dis.read(chunk);
						bos2.write(chunk, 0, bytes);
		
					}
					bos2.flush();
					fileBytes = baos2.toByteArray();
		
					// The capture file name, e.g. a VID_ prefix, timestamp and digits from
					// createTempFile, ending in .mp4.
					fileName = mCurrentPhotoName;
		
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
		
				} finally {
					if (bos2 != null) {
						try {
							bos2.close();
						} catch (Exception e) { }
					}
		
					if (baos2 != null) {
						try {
							baos2.close();
						} catch (Exception e) { }
					}
		
					if (dis != null) {
						try {
							dis.close();
						} catch (Exception e) { }
					}
		
					if (bis != null) {
						try {
							bis.close();
						} catch (Exception e) { }
					}
		
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) { }
					}
				}
			}
			
			if(fileBytes != null) {
				
				// NO_WRAP keeps the output on one line. The Base64 alphabet has no quote
				// characters, so the string can sit inside the single-quoted JS literal below; the
				// file name is escaped separately with JSONObject.quote.
				String b64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP);
				// Defines and calls a page function that fills the hidden #NativeAndroidFileName
				// and #NativeAndroidFileData fields and fires change on .file-upload. It runs
				// directly rather than on document ready, since the page is already loaded.
				String js = "function uploadNativeMedia(data, filename) { "
						    + "$('#NativeAndroidFileName').val(filename); "
						    + "$('#NativeAndroidFileData').val(data); "
						    + "$('.file-upload').trigger('change'); " 
							+ "console.log(globalViewController.Navigation); " 
						+ "}; "
						    + "uploadNativeMedia('" + b64 + "', " + JSONObject.quote(fileName) + ");";
		
				loadJavascript(js);
		
			}else {
				// Reached when no bytes were produced, whether from a missing intent, missing
				// permission or a read failure.
				unbindUploadEvent();
			}
		}
	}

	/**
	 * Reads until read returns -1 and does not close the stream; the caller does. A 2500-byte
	 * stream is read as 1024, 1024 and 452 bytes.
	 */
	public byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	private void showPictureDialog(){
		
		// English fallbacks shown when the language settings lack a key or were never set.
		String mobileV3FileSelectOptionsTitle = "Select Action";
		String mobileV3FileSelectBrowseFiles = "Browse files";
		String mobileV3FileSelectCapturePhoto = "Capture photo from camera";
		String mobileV3FileSelectCaptureVideo = "Capture video from camera";

		// The keys are read in order, and the first missing one throws and skips the rest. If
		// MobileV3FileSelectCapturePhoto is missing, the title and browse texts are translated,
		// while the photo and video texts stay English.
		try {
			mobileV3FileSelectOptionsTitle = this._languageSettingsJson.getString("MobileV3FileSelectOptionsTitle");
			mobileV3FileSelectBrowseFiles = this._languageSettingsJson.getString("MobileV3FileSelectBrowseFiles");
			mobileV3FileSelectCapturePhoto = this._languageSettingsJson.getString("MobileV3FileSelectCapturePhoto");
			mobileV3FileSelectCaptureVideo = this._languageSettingsJson.getString("MobileV3FileSelectCaptureVideo");
		} catch (JSONException e) { }
		
		AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
		pictureDialog.setTitle(mobileV3FileSelectOptionsTitle);
		String[] pictureDialogItems = {
				mobileV3FileSelectBrowseFiles,
				mobileV3FileSelectCapturePhoto,
				mobileV3FileSelectCaptureVideo
		};
		// The click index follows the array order: 0 opens the gallery, 1 takes a photo and 2
		// records a video.
		pictureDialog.setItems(pictureDialogItems,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								choosePhotoFromGallery();
								break;
							case 1:
								takePhotoFromCamera();
								break;
							case 2:
								takeVideoFromCamera();
								break;
						}
					}
				});

		// Dismissing the dialog without choosing runs unbindUploadEvent on the UI thread.
		pictureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unbindUploadEvent();
                    }
                });

			}
		});

		pictureDialog.show();
	}

	public void choosePhotoFromGallery() {
		// The result arrives in onActivityResult with GALLERY_RESULT_CODE and the picked content
		// URI in the intent data.
		Intent gintent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(gintent, GALLERY_RESULT_CODE);
	}

	private void takeVideoFromCamera() {
		takeActionFromCamera(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private void takePhotoFromCamera() {
		takeActionFromCamera(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	private void takeActionFromCamera(String action) {
		Intent takePictureIntent = new Intent(action);
		// If no app handles the action, or the file cannot be created, nothing starts and
		// onActivityResult is never called for this attempt.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile(action);
			} catch (IOException ex) {
				// Error occurred while creating the File

			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// FileProvider requires this authority to match a provider declared in the app
				// manifest, otherwise getUriForFile throws.
				Uri photoURI = FileProvider.getUriForFile(this,
						"enps.mobile.enpsmobilewrapper.fileprovider",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// The request code tells onActivityResult whether to re-encode a photo or copy a
				// video file.
				int requestCode = MediaStore.ACTION_VIDEO_CAPTURE.equals(action) ? CAMERA_VIDEO_RESULT_CODE : CAMERA_IMAGE_RESULT_CODE;
				startActivityForResult(takePictureIntent, requestCode);
			}
		}
	}

	/**
	 * The name is IMG_ or VID_ plus a timestamp and "_", then createTempFile adds unique digits
	 * and the .jpg or .mp4 extension. The file goes in the app-specific external Pictures
	 * directory, and its path and name are recorded as a side effect.
	 */
	private File createImageFile(String action) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		String imageFileName = "";
		String fileExt = "";

		if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
			imageFileName = "VID_";
			fileExt = ".mp4";
		} else {
			imageFileName = "IMG_";
			fileExt = ".jpg";
		}

		imageFileName += timeStamp + "_";

		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, fileExt, storageDir);
		mCurrentPhotoPath = image.getAbsolutePath();
		mCurrentPhotoName = image.getName();
		return image;
	}

	public void unbindUploadEvent() {
    	
	}
    
    /**
     * Attachment JSON parked while WRITE_EXTERNAL_STORAGE is requested; a second request before
     * the answer replaces the first.
     */
    private String localBase64FileData = null;
    
	/**
	 * Expects JSON with "blob" (Base64 content) and "filename". Unparseable JSON, a missing key or
	 * any write error ends in the failure toast.
	 */
	public void saveAttachment(String base64FileData) {
		JSONObject downloadData;
		try {
			downloadData = new JSONObject(base64FileData);
		} catch (JSONException e1) {
			Log.v("SaveFile", "" + e1);
			Toast.makeText(this, "Fail to save the attachment.", Toast.LENGTH_LONG).show();
			return;
		}
		
		FileOutputStream fos = null;
		try {
			byte[] bytes = Base64.decode(downloadData.getString("blob"), 0);
			String fileName = downloadData.getString("filename");
			File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File outputFile = new File(downloadsDir, fileName);
			// Both sides are canonicalised and the prefix ends with a separator, so the file must
			// land inside Downloads. With Downloads at /s/Download, the name "../Download2/a"
			// resolves to /s/Download2/a, which starts with "/s/Download" but not "/s/Download/",
			// so it is rejected.
			String downloadsPath = downloadsDir.getCanonicalPath();
			if (!outputFile.getCanonicalPath().startsWith(downloadsPath.endsWith(File.separator) ? downloadsPath : downloadsPath + File.separator)) {
				throw new IOException("Invalid attachment file name: " + fileName);
			}
			// Opening without append truncates, so an existing file with the same name is
			// overwritten.
			fos = new FileOutputStream(outputFile);
	        if (!outputFile.exists()) {
	        	outputFile.createNewFile();
	        }
	        fos.write(bytes);
	        
			Toast.makeText(this, "The attachment is saved in Downloads. Please check it.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.v("SaveFile", "" + e);
			Toast.makeText(this, "Fail to save the attachment.", Toast.LENGTH_LONG).show();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {}
			}
		}
	}
    
    /**
     * Returns true below API 23 or when context or permissions is null. Otherwise it returns false
     * at the first permission not granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
        	for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * When all three are granted the dialog opens at once; otherwise the answer comes to
	 * onRequestPermissionsResult under requestCode.
	 */
	private void checkPicturePermissions(int requestCode, Context context) {
		String[] perms = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        
		if (!hasPermissions(context, perms)) {
			ActivityCompat.requestPermissions((Activity) context, perms, requestCode);
		} else {
			showPictureDialog();
		}
	}
	
	/**
	 * These codes must differ from each other and from the 666 used for the notification request,
	 * which falls to the default case.
	 */
	public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 0x1;
	public final int REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS = 0x2;
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	        case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length >= 3
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
	                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
	                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
	                
	            	// Permission was granted
					showPictureDialog();
	            } else {
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	            }
	            break;
	        case REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS:
	        	// The pending payload is cleared before saving, so it is written at most once per
	        	// grant.
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		String tempLocalBase64FileData = this.localBase64FileData;
	        		this.localBase64FileData = null;
					saveAttachment(tempLocalBase64FileData);
	            }
	            else {
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        	}
	        	break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	/**
	 * js must be a function expression. It is passed to the page's $(document).ready, so the page
	 * must define $, and the function runs once the DOM is ready, or at once if it already is.
	 */
	public void docReadyLoadJS(String js) {
		loadJavascript("$(document).ready(" + js + ");");
	}

	/**
	 * WebView methods must be called on the UI thread, and this is called from bridge methods that
	 * run on a background thread, so evaluation is posted with runOnUiThread.
	 */
	public void loadJavascript(String js) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		        	_enpsWebView.evaluateJavascript(js, new ValueCallback<String>() {

		                @Override
		                public void onReceiveValue(String value) {

		                    // The value arrives JSON-encoded. A script whose result is the string
		                    // done yields "\"done\"", which is shown as a toast; null or undefined
		                    // yields null and is skipped, and other types are ignored.
		                    final JsonReader reader = new JsonReader(new StringReader(value));

		                    // Must set lenient to parse single values
		                    reader.setLenient(true);

		                    try {
		                        if(reader.peek() != JsonToken.NULL) {
		                            if (reader.peek() == JsonToken.STRING) {
		                                String msg = reader.nextString();
		                                if(msg != null) {
		                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		                                }
		                            }
		                        }
		                    } catch (IOException e) {
		                        Log.e(MainApplication.TAG, "WebViewActivity: IOException", e);
		                    } finally {
		                        try {
		                            reader.close();
		                        } catch (IOException e) {
		                            // NOOP
		                        }
		                    }
		                }
		            });
		    	} catch(Exception e) {
		    		Log.i("HTMLOUT", e.getMessage());
		    	}

		    }
		});
	}

	/**
	 * Created during activity construction, so it handles messages on the main thread; this lets
	 * the timer in DocReady show the WebView.
	 */
	public final Handler showWebView = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SET_VISIBLE) {
				_enpsWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	class MyJavaScriptInterface {
		@JavascriptInterface
		public void showHTML(String html) {
			if (!_loggedIn) {
			}
		}

		@JavascriptInterface
		public void loginFailed() {
			_loggedIn = false;
			loggedInWeb = false;
			// Not forced, so with SSO only cookies are cleared and the activity stays open.
			returnToLogin("Login attempt failed. Please check the server URL, username, and password and try again!", false);
		}

		@JavascriptInterface
		public void logout() {
			returnToLogin("", true);
		}

		@JavascriptInterface
		public void loginSuccess() {
			// Also sets loggedInWeb, which lets outside links open in other apps.
			_loggedIn = true;
			loggedInWeb = true;
		}

		@JavascriptInterface
		public void clearAutoLogin() {
			// Blanks the stored password and turns off remember-password in the shared preference
			// file; apply writes in the background.
			String pref_file_name = getString(R.string.pref_file_name);
			String pref_password = getString(R.string.pref_password);
			String pref_remember_password = getString(R.string.pref_remember_password);

			SharedPreferences authPrefs  = getSharedPreferences(pref_file_name,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor authPrefsEdit  = authPrefs.edit();
			authPrefsEdit.putString(pref_password,"");
			authPrefsEdit.putBoolean(pref_remember_password,false);
			authPrefsEdit.apply();
		}

		@JavascriptInterface
		public void DocReady() {
			// Only before login: 4000 ms after the page reports ready, onFinish posts SET_VISIBLE
			// to showWebView. The 1 ms tick interval has no effect because onTick is empty.
			if (!_loggedIn) {
				
				long delay = 4000;

				new CountDownTimer(delay, 1) {
					public void onTick(long millisUntilFinished) {}

					public void onFinish() {
						showWebView.obtainMessage(SET_VISIBLE).sendToTarget();
					}}.start();


			}
		}

		@JavascriptInterface
		public void OpenFileChooser() {
			// Below API 23 permissions are granted at install, so the picker opens without asking.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkPicturePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, WebViewActivity.this);
			} else {
				showPictureDialog();
			}
		}
		
		@JavascriptInterface
		public void setLocationParams(String locationParamsStr) {
			// Kept locally and passed to MainApplication.setAppData.
			locationDataStr = locationParamsStr;
			MainApplication.setAppData(locationDataStr);
		}
		
		@JavascriptInterface
		public void setLanguageSettings(String localsettings) {
			try {
				
				// Also requests POST_NOTIFICATIONS under code 666 when not granted or when
				// rationale should be shown; onRequestPermissionsResult passes that code to super.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					
					int checkPostNotificationPermission = ContextCompat.checkSelfPermission(WebViewActivity.currentActivity, Manifest.permission.POST_NOTIFICATIONS);
					
					if (WebViewActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
						ActivityCompat.requestPermissions(WebViewActivity.currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 666);
					}
					else if (checkPostNotificationPermission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(WebViewActivity.currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 666);
					}

					
				}
				
				_languageSettingsJson = new JSONObject(localsettings);
			} catch (JSONException e) {
				// Invalid JSON resets to an empty object, so file-dialog texts fall back to
				// English and geolocation prompts are denied.
				_languageSettingsJson = new JSONObject();
			}
		}
		
		@JavascriptInterface
		public void saveAttachment(String base64FileData) {
			// Saves at once when write permission is held; otherwise the payload waits in
			// localBase64FileData for onRequestPermissionsResult.
			if (hasPermissions(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				WebViewActivity.this.saveAttachment(base64FileData);
			} else {
				localBase64FileData = base64FileData;
				ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_ASK_SAVE_FILE_PERMISSIONS);
			}
		}

		@JavascriptInterface
		public void setAuthAppUrl(String url) {
			try {
				_authAppUrl = url;
			} catch (Exception e) {
				_authAppUrl = "";
			}
		}

	}
	

	/**
	 * Must run after _enpsWebView is assigned. The bridge is added before loadUrl because an added
	 * interface is only visible to pages loaded afterwards.
	 */
	private void initWebView() {
		_enpsWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

		// Colour 0 is fully transparent, so the layout behind the WebView shows through.
		_enpsWebView.setBackgroundColor(0);
		_enpsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = _enpsWebView.getSettings();
		webSettings.setDomStorageEnabled(true); // THIS IS NEEDED FOR WEB STORAGE
		// Ignores the HTTP cache and loads every resource from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setAllowFileAccess(true); // ALLOW WEBVIEW TO ACCESS FILE
												// SYSTEM
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationDatabasePath(getFilesDir().getPath());

		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		ApplicationInfo appInfo = this.getApplicationInfo();
	    int applicationFlags = appInfo.flags;
	    // Remote content debugging is turned on only when the app is built with the debuggable
	    // flag.
	    if ((applicationFlags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			WebView.setWebContentsDebuggingEnabled(true);
	    }

		String deviceManufacturer = Build.MODEL;
		String deviceVersion = Build.ID;

		// Pins text zoom at 100 percent, so the page text scale is fixed.
		_enpsWebView.getSettings().setTextZoom(100);
		String ua = _enpsWebView.getSettings().getUserAgentString();
		
		boolean mobile = (ua != null && ua.toLowerCase().contains("mobile"));
		
		// Built from the device model and build ID with fixed version tokens; "Mobile " is kept
		// only if the original agent contained "mobile" in any case. For model X1 it reads
		// "...(Linux; Android 5.0; X1 Build/<id>)...".
		String newUA = "Mozilla/5.0 (Linux; Android 5.0; " + deviceManufacturer +" Build/" + deviceVersion + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.109 " + (mobile ? "Mobile " : " ") + "Safari/537.36";
		
		_enpsWebView.getSettings().setUserAgentString(newUA);

		_enpsWebView.setWebViewClient(new WebViewClient() {
			// A URL outside _baseUrl, and outside _authAppUrl when that is set, opens in another
			// app only after loginSuccess. Everything else stays in the WebView, including any
			// exception such as a decode failure or no handling app, which falls through to false.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {

					String decodedUrl = URLDecoder.decode(url, "UTF-8");
					
					if(!Utils.isUnderAddress(url, _baseUrl)) {
						if((_authAppUrl == null || _authAppUrl.isEmpty() || !Utils.isUnderAddress(url, _authAppUrl)) && loggedInWeb) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception e) { }

				return false;	//IT MEANS THE URL DOESNT NEED TO BE HANDLED MANUALLY BY US
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				//Remove credentials like password, navData, token upon after webview reconnect
				if(WebViewActivity.this.afterReconnect) {
					WebViewActivity.this.docReadyLoadJS("function() { localStorage.removeItem('password'); console.log('AppId');localStorage.removeItem('AppId');localStorage.removeItem('deviceType');localStorage.removeItem('deviceTokenId');localStorage.removeItem('SessionNomTokenId');localStorage.removeItem('navigationData');localStorage.removeItem('idToken');localStorage.removeItem('providerName'); }");
				}
				
				WebViewActivity.this.afterReconnect = false;
				
				// Every page that finishes before login gets the credentials, AppId and device
				// token seeded again and is asked to call HTMLOUT.DocReady. Null credentials
				// become empty strings first.
				if(!_loggedIn) {
					// SET/OVERWRITE USERNAME AND PASSWORD VALUES - INJECT LOGIN INFO DIRECTLY
					if(_username == null) {
						_username = "";
					}
					if(_password == null) {
						_password = "";
					}
					
					String htmlJS = "function() { " +
						                "HTMLOUT.DocReady(); " +
					                "}";
					docReadyLoadJS(htmlJS);

					String jsInject = "function() { " +
							              "localStorage.setItem('username'," + JSONObject.quote(_username) + "); " +
							              "localStorage.setItem('password'," + JSONObject.quote(_password) + "); " +
							              "localStorage.setItem('AppId','ANDROIDWRAPPER'); " +
							              "localStorage.setItem('deviceTokenId','" + MainApplication.getDeviceTokenID() + "'); " +
									  "}";
					
					docReadyLoadJS(jsInject);
				}
				
				// A "#ENPS" URL marks the session logged in even without loginSuccess, but
				// loggedInWeb stays as it was.
				if (!_loggedIn && url.contains("#ENPS")) {
					_loggedIn = true;
				}
				
				// Once logged in, a pending push of type "message" is saved for the page; any
				// other type is dropped. Both fields are then cleared.
				if(WebViewActivity.this._loggedIn && url.contains("#ENPS")) {
		    		if(WebViewActivity.this._pushGuid != null && WebViewActivity.this._pushType != null) {

		            	if(_pushType.equals("message")) {
		            		savePushData(_pushGuid);
		            	}

						WebViewActivity.this._pushType = null;
						WebViewActivity.this._pushGuid = null;
		        	}
		    	}
				
				// Leaving a "#ENPS" URL after login counts as logout. It is not forced, so with
				// SSO the activity stays open.
				if(WebViewActivity.this._loggedIn && !url.contains("#ENPS")) {
					_loggedIn = false;
					loggedInWeb = false;
					returnToLogin("", false);
				}
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// Always resends the form data without asking the user.
				resend.sendToTarget();
			}
		});

		_enpsWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				
				try {
		
					// Check Permissions Now
					AlertDialog.Builder builder = new AlertDialog.Builder(
						WebViewActivity.this);
					builder.setTitle(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationTitle"));
					builder.setMessage(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationRequest"))
						.setCancelable(true)
						.setPositiveButton(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationAllowBtn"),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
		
									try {
										AlertDialog.Builder builder = new AlertDialog.Builder(
											WebViewActivity.this);
										builder.setTitle(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationTitle"));
										builder.setMessage(origin + WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationSecondRequest"))
											.setCancelable(true)
											.setPositiveButton(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationPositiveBtn"),
												new DialogInterface.OnClickListener() {
													public void onClick(final DialogInterface dialog, final int id) {
														callback.invoke(origin, true, true);
													}
												})
											.setNegativeButton(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationNegativeBtn"),
												new DialogInterface.OnClickListener() {
													public void onClick(final DialogInterface dialog, final int id) {
														callback.invoke(origin, false, true);
													}
												});
										AlertDialog mAlertDialog = builder.create();
										mAlertDialog.show();
									} catch (JSONException e) {
										callback.invoke(origin, false, false);
									}
		
								}
							})
						.setNegativeButton(WebViewActivity.this._languageSettingsJson.getString("MobileV3GeolocationNegativeBtn"),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									callback.invoke(origin, false, true);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					
				} catch (JSONException e) {
					callback.invoke(origin, false, false);
				}
	
			}
		});

		// Lets go!
		_enpsWebView.loadUrl(_baseUrl);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history and leaves the activity only when there is none.
		if (_enpsWebView.canGoBack()) {
			_backCalled = true;
			_enpsWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
