/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl;

public class IState {
    private final String stateName;

    public IState(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }
}
