package aldevo.android.wicisandroid.response;

/**
 * One dashboard of the user's device, as the server lists it: its id, its public address and
 * whether it is shared.
 */
public class DashboardPublicURLResponse {

    String id;
    String publicDashboardUrl;
    boolean isPublic;

    public String getId() {
        return id;
    }

    public String getPublicDashboardUrl() {
        return publicDashboardUrl;
    }

    public boolean isPublic() {
        return isPublic;
    }
}
