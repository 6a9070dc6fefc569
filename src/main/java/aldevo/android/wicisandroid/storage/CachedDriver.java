/*
 * Pairs a DriverRequest with its driver XML and maps it to and from rows of the drivers table.
 * systemId, manufacturer and modelNumber are stored as base16 text, and getWhereQuery encodes
 * those same fields the same way, so stored and queried values compare equal. deviceId and
 * deviceName are stored and matched as plain text.
 */
package aldevo.android.wicisandroid.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import aldevo.android.wicisandroid.remote.driver.DriverRequest;

public class CachedDriver {

    private final DriverRequest request;
    private final String driverXml;

    /**
     * Copies the request's fields into the column values; the three encoded fields are stored as
     * base16, the rest as given.
     */
    public static void store(CachedDriver driver, ContentValues values) {
        DriverRequest request = driver.request;
        values.put("driverXml", driver.driverXml);
        values.put("systemId", asHex(request.getSystemId()));
        values.put("deviceId", request.getDeviceId());
        values.put("deviceName", request.getDeviceName());
        values.put("manufacturer", asHex(request.getManufacturer()));
        values.put("modelNumber", asHex(request.getModelNumber()));
    }

    /**
     * Reverses store(): the encoded columns are decoded back into text and the rest are copied as
     * read; the cursor must contain every named column.
     */
    public static CachedDriver from(Cursor cursor) {
        DriverRequest request = new DriverRequest();
        request.setSystemId(fromHex(getString(cursor, "systemId")));
        request.setDeviceId(getString(cursor, "deviceId"));
        request.setModelNumber(fromHex(getString(cursor, "modelNumber")));
        request.setManufacturer(fromHex(getString(cursor, "manufacturer")));
        request.setDeviceName(getString(cursor, "deviceName"));

        String xml = getString(cursor, "driverXml");
        return new CachedDriver(request, xml);
    }

    /**
     * Null stays null; input must be the uppercase base16 that asHex writes, since Guava's base16
     * rejects lowercase letters.
     */
    private static String fromHex(String hex) {
        return hex == null ? null : new String(BaseEncoding.base16().decode(hex));
    }

    /**
     * Encodes the platform-default bytes as uppercase base16, e.g. "AB" becomes "4142"; the result
     * holds only 0-9 and A-F, so it needs no SQL escaping.
     */
    private static String asHex(String value) {
        return value == null ? null : BaseEncoding.base16().encode(value.getBytes());
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    /**
     * A non-null deviceId wins alone, even if empty, giving deviceId = ''. Otherwise each
     * non-empty field is joined with AND; deviceName "X" and manufacturer "AB" give " deviceName =
     * 'X' AND manufacturer = '4142'".
     */
    public static String getWhereQuery(DriverRequest request) {
        String where = "";
        if (request.getDeviceId() != null) {
            where = "deviceId = '" + escapeSql(request.getDeviceId()) + "'";
        } else {
            // The where.isEmpty() check puts " AND" only between clauses, never before the first.
            if (!Strings.isNullOrEmpty(request.getDeviceName())) {
                if (!where.isEmpty()) where += " AND";
                where += " deviceName = '" + escapeSql(request.getDeviceName()) + "'";
            }

            // The query value is hex-encoded to match the form store() writes into this column.
            if (!Strings.isNullOrEmpty(request.getManufacturer())) {
                if (!where.isEmpty()) where += " AND";
                where += " manufacturer = '" + asHex(request.getManufacturer()) + "'";
            }

            if (!Strings.isNullOrEmpty(request.getModelNumber())) {
                if (!where.isEmpty()) where += " AND";
                where += " modelNumber = '" + asHex(request.getModelNumber()) + "'";
            }

            if (!Strings.isNullOrEmpty(request.getSystemId())) {
                if (!where.isEmpty()) where += " AND";
                where += " systemId = '" + asHex(request.getSystemId()) + "'";
            }
        }
        return where;
    }

    /**
     * Keeps both values as given; no field of the request is checked here.
     */
    public CachedDriver(DriverRequest request, String driverXml) {
        this.request = request;
        this.driverXml = driverXml;
    }

    public DriverRequest getRequest() {
        return request;
    }

    public String getDriverXml() {
        return driverXml;
    }
}
