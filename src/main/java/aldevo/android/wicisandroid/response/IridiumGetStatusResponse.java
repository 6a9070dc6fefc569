package aldevo.android.wicisandroid.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "statusOutput" of a getStatus reply: a list of named status values.
 */
public class IridiumGetStatusResponse {

    @SerializedName("error")
    @Expose
    private String error;

    @SerializedName("status")
    @Expose
    private List<Status> status;

    public String getError() {
        return error;
    }

    /**
     * The value of the first status entry with this name, or null when there is none.
     */
    public String getStatusValueOf(String name) {
        if (status != null) {
            for (Status s : status) {
                if (name.equals(s.name)) {
                    return s.value;
                }
            }
        }
        return null;
    }

    public String getInternetConnectionStatus() {
        return getStatusValueOf("Internet connection status");
    }

    public static class Status {

        @SerializedName("name")
        @Expose
        String name;

        @SerializedName("value")
        @Expose
        String value;
    }
}
