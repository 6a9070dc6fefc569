/*
 * Holds a single message string in a package-visible field, with getter and setter.
 */
package aldevo.android.wicisandroid.response;

public class ResetMapResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
