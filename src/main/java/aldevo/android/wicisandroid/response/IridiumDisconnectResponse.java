/*
 * Gson-mapped disconnect reply carrying the "taskResults" and "error" JSON keys, reusing the
 * TaskResults type nested in IridiumConnectResponse.
 */
package aldevo.android.wicisandroid.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IridiumDisconnectResponse {

    @SerializedName("taskResults")
    @Expose
    private IridiumConnectResponse.TaskResults taskResults;

    @SerializedName("error")
    @Expose
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public IridiumConnectResponse.TaskResults getTaskResults() {
        return taskResults;
    }

    public void setTaskResults(IridiumConnectResponse.TaskResults taskResults) {
        this.taskResults = taskResults;
    }

}
