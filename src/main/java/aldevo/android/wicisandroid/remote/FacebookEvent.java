/*
 * Event carrying a single Facebook connection flag, fixed at construction.
 */
package aldevo.android.wicisandroid.remote;

public class FacebookEvent {

    public boolean facebookConnection = false;

    public FacebookEvent(boolean connStatus) {
        this.facebookConnection = connStatus;
    }

}
