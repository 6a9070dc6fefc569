/*
 * Carries one PowerMode on the EventBus. Equality and hashing delegate to that PowerMode, so two
 * events match when their offline and online periods match, and a null rate equals only another
 * null rate.
 */
package aldevo.android.wicisandroid.config;

public class PowerModeConfigurationEvent {

    private final PowerMode rate;

    public PowerModeConfigurationEvent(PowerMode rate) {
        // The instance is stored as given, so every subscriber shares, and can change, the same
        // object.
        this.rate = rate;
    }

    public PowerMode getRate() {
        return rate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PowerModeConfigurationEvent that = (PowerModeConfigurationEvent) o;

        if (rate != null ? !rate.equals(that.rate) : that.rate != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returns zero for a null rate, otherwise the PowerMode hash.
        return rate != null ? rate.hashCode() : 0;
    }

}
