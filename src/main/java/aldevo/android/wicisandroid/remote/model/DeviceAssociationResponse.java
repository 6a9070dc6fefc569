package aldevo.android.wicisandroid.remote.model;

/**
 * The device associated with the logged-in user: the patient's guid and the device token.
 */
public class DeviceAssociationResponse {

    String patientsGuid;
    String token;

    public String getPatientsGuid() {
        return patientsGuid;
    }

    public String getToken() {
        return token;
    }
}
