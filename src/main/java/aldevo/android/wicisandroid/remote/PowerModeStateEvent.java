/*
 * Two shared instances stand for the online and offline states, and eventOf returns one of them,
 * so isLive works by identity and no other instance can exist.
 */
package aldevo.android.wicisandroid.remote;

public class PowerModeStateEvent {
	private static PowerModeStateEvent offline = new PowerModeStateEvent();
	private static PowerModeStateEvent online = new PowerModeStateEvent();


	public static PowerModeStateEvent eventOf(boolean live) {
		return live ? online : offline;
	}

	private PowerModeStateEvent() {

	}

	public boolean isLive() {
		return this == online;
	}

}
