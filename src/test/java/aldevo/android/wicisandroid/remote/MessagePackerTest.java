/*
 * Checks the MessagePack upload body built by MessagePacker, using a driver loader over the app's
 * driver database. request() builds a JSON upload for the phone, and phoneMap decodes the body:
 * the token string, the tick as a long, then a one-element array whose single map is returned with
 * every value as a string. Calling onDataSent marks the last body as acknowledged, and after that
 * only changed values go out.
 */
package aldevo.android.wicisandroid.remote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.model.TokenResult;
import aldevo.android.wicisandroid.storage.CacheDriverDatabase;
import aldevo.monitor.shared.bluetooth.BluetoothDriverFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The upload body: short ids from the phone's driver, every value readable, and only values the
 * server has not acknowledged yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessagePackerTest {

    private MessagePacker packer;

    @Before
    public void setUp() {
        // No device URL is set, since the only device in these requests is the phone, whose driver
        // comes from the asset.
        packer = new MessagePacker(new DriverLoader(new CacheDriverDatabase(RuntimeEnvironment.getApplication()),
                new BluetoothDriverFactory(), new DeviceUrlProvider()));
        // "tok" is the string phoneMap expects at the head of the body.
        packer.setToken(new TokenResult("tok", "guid"));
    }

    private static JSONObject request(double battery, boolean fresh) throws Exception {
        JSONObject phone = new JSONObject();
        phone.put("mac", "AA:BB:CC:DD:EE:FF");
        phone.put("deviceId", "android");
        phone.put("batterystatus", battery);
        // The key contains a space, and the phone's driver maps it to short id 14.
        phone.put("is fresh", fresh);
        JSONObject request = new JSONObject();
        request.put("guid", "guid");
        request.put("tick", 1000L);
        request.put("data", new JSONArray().put(phone));
        return request;
    }

    /** The phone's map of the body: short variable id to value, -128 to the short device id. */
    private static Map<Integer, Object> phoneMap(byte[] body) throws Exception {
        MessageUnpacker in = MessagePack.newDefaultUnpacker(body);
        assertEquals("tok", in.unpackString());
        assertEquals(1000L, in.unpackLong());
        // One device in data gives one map in the array.
        assertEquals(1, in.unpackArrayHeader());
        Map<Integer, Object> ret = new HashMap<Integer, Object>();
        int n = in.unpackMapHeader();
        for (int i = 0; i < n; i++) {
            int key = in.unpackInt();
            // Using toString makes values compare as text whatever their type: the double gives
            // "64.0", the boolean "true" and nil "null".
            ret.put(key, in.unpackValue().toString());
        }
        // This proves the phone's map is the last item in the body.
        assertFalse("nothing follows the map", in.hasNext());
        return ret;
    }

    @Test
    public void everyValueIsWrittenUnderItsShortId() throws Exception {
        Map<Integer, Object> phone = phoneMap(packer.convertToMessagePackBody(request(64, true)));
        assertEquals("64.0", phone.get(1));
        assertEquals("true", phone.get(14));
        assertEquals("1", phone.get(-128));
        // Three entries: battery under 1, "is fresh" under 14, and the short device id 1 under
        // -128. mac and deviceId add no entries of their own.
        assertEquals(3, phone.size());
    }

    @Test
    public void onlyValuesNotYetAcknowledgedAreSent() throws Exception {
        // This first body is never acknowledged, so the next one still has to carry every value.
        packer.convertToMessagePackBody(request(64, true));
        // Not acknowledged: sent again in full.
        assertEquals(3, phoneMap(packer.convertToMessagePackBody(request(64, true))).size());
        packer.onDataSent();
        // Acknowledged: only the changed battery level goes out.
        Map<Integer, Object> phone = phoneMap(packer.convertToMessagePackBody(request(63, true)));
        assertEquals("63.0", phone.get(1));
        // Two entries: the changed battery and the device id under -128. The unchanged "is fresh"
        // is left out, which shows the device id is written whether or not it changed.
        assertEquals(2, phone.size());
        packer.onDataSent();
        // A value gone to JSON null is sent as nil, the map still readable.
        JSONObject noValue = request(63, true);
        noValue.getJSONArray("data").getJSONObject(0).put("batterystatus", JSONObject.NULL);
        // The value goes out as nil, and because phoneMap reads to the end, the rest of the body
        // still decodes.
        assertEquals("null", phoneMap(packer.convertToMessagePackBody(noValue)).get(1));
    }
}
