/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl;

public class IAgent {
    private final int id;

    public IAgent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
