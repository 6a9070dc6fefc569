/*
 * Describes which driver to ask the server for: by device id, by manufacturer plus model number,
 * or by device name. It turns that choice into a server query string and a cache key. isValid
 * picks the first DriverRequestTypes constant whose fields are set and stores it, and
 * generateRequestParams and the type's generateKey depend on that stored choice. Setters for name,
 * model and manufacturer also record a characteristic UUID in the attempted set, which toString
 * prints for logging.
 */
package aldevo.android.wicisandroid.remote.driver;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class DriverRequest {
    private String modelNumber;
    private String manufacturer;
    private String deviceName;
    /**
     * Holds every UUID passed to attempted plus any system id set; as a set, it keeps each value
     * once.
     */
    private Set<String> attempted = new HashSet<String>();
    private String address;
    private int state;
    private String deviceId;
    private DriverRequestTypes requestType;
    private String systemId;

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Like setModelNumber and setManufacturer, this records its UUID in attempted whether or not
     * the value passed is null.
     */
    public void setDeviceName(String deviceName) {
        attempted("00002a00-0000-1000-8000-00805f9b34fb");
        this.deviceName = deviceName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        attempted("00002a24-0000-1000-8000-00805f9b34fb");
        this.modelNumber = modelNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        attempted("00002a29-0000-1000-8000-00805f9b34fb");
        this.manufacturer = manufacturer;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public DriverRequestTypes getRequestType() {
        return requestType;
    }

    /**
     * Returns true when at least one type matches; as a side effect, requestType is set to that
     * type.
     */
    public boolean isValid() {
        return updateType() && requestType.isThisTypeAndValid(this);
    }

    /**
     * Tries types in declaration order and keeps the first match, so a request with both a device
     * id and a name is treated as BY_DEVICE_ID. When nothing matches, requestType keeps its
     * earlier value, which is null on a new request.
     */
    private boolean updateType() {
        boolean found = false;
        for (DriverRequestTypes type : DriverRequestTypes.values()) {
            if (type.isThisTypeAndValid(this)) {
                this.requestType = type;
                found = true;
                break;

            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "loadingBy=" + requestType +
                ", modelNumber='" + modelNumber + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", attempted=" + asAttemptedString(attempted);
    }

    /**
     * Prints characters 4 to 7 of each entry, e.g. "2a29" for
     * "00002a29-0000-1000-8000-00805f9b34fb". The order follows the HashSet, not insertion.
     */
    private String asAttemptedString(Set<String> attempted) {
        String ret = "";
        for (String attemptedUuid : attempted) {
            ret += attemptedUuid.substring(4, 8) + ", ";
        }
        return ret;
    }

    public void attempted(String uuid) {
        attempted.add(uuid);
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Adds the system id value itself to attempted, not a UUID.
     */
    public void setSystemId(String systemId) {
        attempted.add(systemId);
        this.systemId = systemId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Needs requestType, so isValid must have returned true first.
     */
    public String generateRequestParams() {
        return getRequestType().generateRequestParams(this);
    }

    public enum DriverRequestTypes implements DriverRequestType {
        /**
         * Highest-priority type. Neither the query value nor the key is encoded, and the key is
         * the raw id: the same form DriverLoader files under mapper.getDeviceId().
         */
        BY_DEVICE_ID {
            @Override
            public boolean isThisTypeAndValid(DriverRequest request) {
                return request.getDeviceId() != null;
            }

            @Override
            public String generateRequestParams(DriverRequest request) {
                return "?deviceId=" + request.getDeviceId();
            }

            @Override
            public String generateFileName(DriverRequest request) {
                return request.getDeviceId();
            }

            @Override
            public String generateKey(DriverRequest request) {
                return request.getDeviceId();
            }
        },
        /**
         * Needs both fields. For manufacturer "Acme Co" and model "X1", the query is
         * "?manufacturer=Acme%20Co&model=X1" and the key is "Acme Co_X1".
         */
        BY_MODEL_NUMBER_AND_MANUFACTURER {
            @Override
            public boolean isThisTypeAndValid(DriverRequest request) {
                return request.getManufacturer() != null && request.getModelNumber() != null;
            }

            @Override
            public String generateRequestParams(DriverRequest request) {
                return "?manufacturer=" + Uri.encode(request.getManufacturer()) + "&model=" + Uri.encode(request.getModelNumber());
            }

            @Override
            public String generateFileName(DriverRequest request) {
                return request.getModelNumber();
            }

            @Override
            public String generateKey(DriverRequest request) {
                return request.getManufacturer() + "_" + request.getModelNumber();
            }
        },
        /**
         * Lowest priority; chosen only when there is no device id and not both manufacturer and
         * model.
         */
        BY_DEVICE_NAME {
            @Override
            public boolean isThisTypeAndValid(DriverRequest request) {
                return request.getDeviceName() != null;
            }

            @Override
            public String generateRequestParams(DriverRequest request) {
                return "?deviceName=" + Uri.encode(request.getDeviceName());
            }

            @Override
            public String generateFileName(DriverRequest request) {
                return request.getDeviceName();
            }

            @Override
            public String generateKey(DriverRequest request) {
                return request.getDeviceName();
            }
        };

        /**
         * Fallbacks for the interface methods; each of the three constants above overrides all
         * four.
         */
        @Override
        public boolean isThisTypeAndValid(DriverRequest request) {
            return false;
        }

        @Override
        public String generateRequestParams(DriverRequest request) {
            return "";
        }

        @Override
        public String generateKey(DriverRequest request) {
            return "";
        }

        @Override
        public String generateFileName(DriverRequest request) {
            return "";
        }

    }

    public interface DriverRequestType {
        boolean isThisTypeAndValid(DriverRequest request);

        String generateRequestParams(DriverRequest request);

        String generateFileName(DriverRequest request);

        String generateKey(DriverRequest request);
    }
}
