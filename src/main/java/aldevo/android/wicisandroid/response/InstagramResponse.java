package aldevo.android.wicisandroid.response;

/**
 * Reply to the Instagram user details call: the access token and the Instagram user it belongs to.
 */
public class InstagramResponse {

    String access_token;
    User user;

    public String getAccess_token() {
        return access_token;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        String id;
        String username;
        String full_name;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getFull_name() {
            return full_name;
        }
    }
}
