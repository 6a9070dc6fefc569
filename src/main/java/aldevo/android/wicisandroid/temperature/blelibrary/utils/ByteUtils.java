package aldevo.android.wicisandroid.temperature.blelibrary.utils;

import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;

/**
 * Hex and byte conversions of the temperature library.
 */
public class ByteUtils {

    /**
     * Upper-case hex, two digits per byte: {0x55, 0xAA} gives "55AA".
     */
    public static String bytes2HexString(byte[] data) {
        return BaseEncoding.base16().encode(data);
    }

    /**
     * With isHex the command is hex text ("AA5502CE" gives four bytes, either case); otherwise its
     * characters are sent as they are.
     */
    public static byte[] cmdString2Bytes(String cmd, boolean isHex) {
        if (isHex) {
            return BaseEncoding.base16().decode(cmd.toUpperCase());
        }
        return cmd.getBytes(Charset.forName("US-ASCII"));
    }
}
