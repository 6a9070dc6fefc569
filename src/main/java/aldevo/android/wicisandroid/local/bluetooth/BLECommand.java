/*
 * Value holder for one operation on a BLE device: the device address, service and characteristic
 * UUIDs, an optional payload and a type code. The four static codes are consecutive ints from
 * 10000, and nothing here checks that type is one of them.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import java.util.UUID;

class BLECommand {
    /**
     * These are not final, so they are not compile-time constants and cannot be used as switch
     * case labels.
     */
    public static int READ = 10000, REGISTER_NOTIFY = 10001,REMOVE_NOTIFY = 10002,READ_RSSI=10003;
    private String address;
    private UUID serviceUUID, characteristicUUID;
    private byte[] data;
    private int type;

    public BLECommand(String address, UUID serviceUUID, UUID characteristicUUID, int type) {
        this.address = address;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.type = type;
    }

    /**
     * Use this constructor when there is a payload; the other leaves data null, so getData()
     * returns null.
     */
    public BLECommand(String address, UUID serviceUUID, UUID characteristicUUID, byte[] data, int type) {
        this.address = address;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.data = data;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getData() {
        return data;
    }


}
