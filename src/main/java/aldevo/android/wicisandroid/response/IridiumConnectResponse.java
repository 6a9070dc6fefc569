/*
 * Gson reads a reply into an error string and a nested TaskResults holding a task id, response
 * code and message, each matched to its JSON key by @SerializedName. There are no setters, so
 * callers only read the parsed values.
 */
package aldevo.android.wicisandroid.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "parameters" of a performTask reply: the error code and the task's result.
 */
public class IridiumConnectResponse {

    @SerializedName("error")
    @Expose
    private String error;

    /**
     * Stays null when the reply has no taskResults object, so check it before calling its getters.
     */
    @SerializedName("taskResults")
    @Expose
    private TaskResults taskResults;

    public String getError() {
        return error;
    }

    public TaskResults getTaskResults() {
        return taskResults;
    }

    public static class TaskResults {

        @SerializedName("taskID")
        @Expose
        private String taskID;

        @SerializedName("responseCode")
        @Expose
        private String responseCode;

        @SerializedName("message")
        @Expose
        private String message;

        public String getTaskID() {
            return taskID;
        }

        public String getResponseCode() {
            return responseCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
