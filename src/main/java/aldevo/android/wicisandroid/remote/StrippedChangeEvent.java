/*
 * Event announcing whether the stripped state is now on.
 */
package aldevo.android.wicisandroid.remote;

public class StrippedChangeEvent {
    public boolean isStripped;

    public StrippedChangeEvent(boolean isStripped) {
        this.isStripped = isStripped;
    }
}
