/*
 * Gson-mapped reply holding the "apiVersion" and "firmwareVersion" JSON keys as strings, with
 * plain setters plus chainable with* setters.
 */
package aldevo.android.wicisandroid.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IridiumGetVersionResponse {

    /**
     * SerializedName fixes the JSON key, so renaming the field does not change what is read or
     * written.
     */
    @SerializedName("apiVersion")
    @Expose
    private String apiVersion;

    @SerializedName("firmwareVersion")
    @Expose
    private String firmwareVersion;

    /**
     * 
     * @return
     *     The apiVersion
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * 
     * @param apiVersion
     *     The apiVersion
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Sets the value and returns this, so calls chain, e.g. new
     * IridiumGetVersionResponse().withApiVersion("1").withFirmwareVersion("2").
     */
    public IridiumGetVersionResponse withApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    /**
     * 
     * @return
     *     The firmwareVersion
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * 
     * @param firmwareVersion
     *     The firmwareVersion
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Same chaining pattern as withApiVersion, for the firmware value.
     */
    public IridiumGetVersionResponse withFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

}
