/*
 * Receives device replies from IGoConnection: onOk for "OK", onError with message text.
 */
package aldevo.android.wicisandroid.local.satphones.iridiumgo;

public interface IGoConnectionListener {
    void onOk();

    void onError(String error);
}
