/*
 * Holds a token and guid pair with getters only; ImageUploaders reads the guid when it creates
 * each uploader. toString prints both values.
 */
package aldevo.android.wicisandroid.remote.model;

public class TokenResult {

    private String token;
    private String guid;

    public TokenResult(String token, String guid) {
        this.token = token;
        this.guid = guid;
    }

    @Override
    public String toString() {
        return "TokenResult{" +
                "token='" + token + '\'' +
                ", guid='" + guid + '\'' +
                '}';
    }

    public String getGuid() {
        return guid;
    }

    public String getToken() {
        return token;
    }
}
