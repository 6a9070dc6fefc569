/*
 * Event announcing whether a Twitter connection is now present.
 */
package aldevo.android.wicisandroid.remote;

public class TwitterEvent {
	public boolean twitterConnection = false;

	public TwitterEvent(boolean twitterConnection) {
		this.twitterConnection = twitterConnection;
	}
}
