/*
 * Callbacks a SideKickConnection uses to report OK replies and status messages.
 */
package aldevo.android.wicisandroid.local.satphones.sidekick;

public interface SideKickConnectionListener
{

	public void onError(String message);
	public void onOk();

}
