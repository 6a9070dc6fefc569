/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl.types.measures;

import java.util.ArrayList;
import java.util.List;

import es.libresoft.openhealth.android.aidl.types.IAttribute;

public class IAgentMetric {
    private final List<IAttribute> attributes = new ArrayList<IAttribute>();
    private final List<IMeasure> measures = new ArrayList<IMeasure>();

    public List<IAttribute> getAttributes() {
        return attributes;
    }

    public List<IMeasure> getMeasures() {
        return measures;
    }
}
