/*
 * Event with a single package-visible flag that the constructor sets.
 */
package aldevo.android.wicisandroid.local;

public class UnitsStatusChangeEvent {
     boolean unitStatus = false;
    public UnitsStatusChangeEvent( boolean currentStatus )
    {
        this.unitStatus = currentStatus;
    }


}
