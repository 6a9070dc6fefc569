/*
 * Holds the session user's username, names, email and status as plain strings, each with a getter
 * and setter that do no checking. RetrieveUserResponse extends it without adding anything, so a
 * field added here appears in both.
 */
package aldevo.android.wicisandroid.response;

/**
 * The user of the current session, as the server describes it.
 */
public class LoggedInUserResponse {

    String username;
    String firstName;
    String lastName;
    String email;
    /**
     * Any string is accepted, and it is null until set.
     */
    String userStatus;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
