/*
 * Event carrying a single Instagram connection flag, fixed at construction.
 */
package aldevo.android.wicisandroid.remote;

public class InstagramEvent {

    public boolean instagramConnection = false;

    public InstagramEvent(boolean connStatus) {
        this.instagramConnection = connStatus;
    }

}
