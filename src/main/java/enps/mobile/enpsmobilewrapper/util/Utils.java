/*
 * String helpers for endpoint addresses, plus a dialog that warns about a different endpoint.
 * processEndpointString builds on processString, and isUnderAddress normalizes its address through
 * them before prefix matching. The dialog reports its OK press through CloseEnpointAlertInterface.
 */
package enps.mobile.enpsmobilewrapper.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import enps.mobile.enpsmobilewrapper.R;

public class Utils {
    public static final int RESULT_RECONNECT=934;

    public static String processEndpointString(String endpoint) {
        String result = processString(endpoint);
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Null becomes the empty string, so callers never get null back.
     */
    public static String processString(String string) {
        if (string == null) {
            string = "";
        }
        return string.trim();
    }

    /**
     * True where the URL is the address itself or lies under it: the address followed by '/', '?' or '#'.
     */
    public static boolean isUnderAddress(String url, String address) {
        String base = processEndpointString(address);
        return url.startsWith(base) && (url.length() == base.length() || "/?#".indexOf(url.charAt(base.length())) >= 0);
    }

    public static AlertDialog showDiffEndpointAlert(Context mContext, CloseEnpointAlertInterface closeEnpointAlertInterface) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // show() both creates and displays the dialog. Pressing OK invokes the callback and closes
        // the dialog.
        builder.setTitle(R.string.alert_title)
                .setMessage(R.string.alert_msg)
                .setPositiveButton(R.string.alert_ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        closeEnpointAlertInterface.onAlertClose();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.show();
    }
}
