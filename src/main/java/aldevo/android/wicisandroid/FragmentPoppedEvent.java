/*
 * Holds two FragmentManager back stack entries, current and previous, in final fields set once by
 * the constructor; either may be null.
 */
package aldevo.android.wicisandroid;

import android.support.v4.app.FragmentManager;

class FragmentPoppedEvent {

    public final FragmentManager.BackStackEntry current;
    public final FragmentManager.BackStackEntry previous;


    public FragmentPoppedEvent(FragmentManager.BackStackEntry current, FragmentManager.BackStackEntry previous) {
        this.current = current;
        this.previous = previous;
    }

}
