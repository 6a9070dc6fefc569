/*
 * Stand-in for the openhealth manager AIDL types (another app, es.libresoft.openhealth), which
 * these machines lack. Plain types with only the members ManagerServiceDataProvider calls.
 */
package es.libresoft.openhealth.android.aidl.types;

public class IAttribute {
    private final int attrId;

    public IAttribute(int attrId) {
        this.attrId = attrId;
    }

    public int getAttrId() {
        return attrId;
    }
}
