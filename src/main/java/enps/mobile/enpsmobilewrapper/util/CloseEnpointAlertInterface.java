/*
 * Callback that the endpoint alert dialog invokes when OK is pressed.
 */
package enps.mobile.enpsmobilewrapper.util;

public interface CloseEnpointAlertInterface {
    void onAlertClose();
}
