package aldevo.android.wicisandroid.response;

/**
 * A user looked up by name, described with the same fields as the user of the current session.
 */
public class RetrieveUserResponse extends LoggedInUserResponse {
}
