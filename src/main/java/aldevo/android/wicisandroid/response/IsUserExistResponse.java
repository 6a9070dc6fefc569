/*
 * Holds a single aldevoUsername string with a getter and setter; without annotations it maps by
 * field name.
 */
package aldevo.android.wicisandroid.response;

public class IsUserExistResponse {

    private String aldevoUsername;

    /**
     *
     * @return
     *     The aldevoUsername
     */
    public String getAldevoUsername() {
        return aldevoUsername;
    }

    /**
     *
     * @param aldevoUsername
     *     The aldevoUsername
     */
    public void setAldevoUsername(String aldevoUsername) {
        this.aldevoUsername = aldevoUsername;
    }

}
