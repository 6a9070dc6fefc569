/*
 * Caches driver XML in a single SQLite table, "drivers", with each row also holding the device
 * attributes it was stored under. Every writable open replaces the "android" row with the XML read
 * from assets/drivers/android.xml, so that row is back again after any clear(). Lookups take their
 * WHERE clause from CachedDriver.getWhereQuery and return the driverXml of the first matching row.
 * The public methods each get the database, do one operation and close it.
 */
package aldevo.android.wicisandroid.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.io.ByteStreams;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.remote.driver.DriverRequest;

@Singleton
public class CacheDriverDatabase extends SQLiteOpenHelper {

    /**
     * Version 1 with an empty onUpgrade, so raising this number would keep the existing table as
     * it is.
     */
    private static final int DATABASE_VERSION = 1;
    private final Context context;

    @Inject
    public CacheDriverDatabase(Context context) {
        super(context, "driver_database", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY and so is assigned automatically; inserting the same driver
        // twice gives two rows, and a lookup returns whichever comes first.
        db.execSQL("create table drivers (\n" +
                "  id INTEGER PRIMARY KEY,\n" +
                "  driverXml TEXT,\n" +
                "  deviceId VARCHAR(256),\n" +
                "  deviceName VARCHAR(256),\n" +
                "  modelNumber VARCHAR(256),\n" + // hex
                "  manufacturer VARCHAR(256),\n" + // hex
                "  systemId VARCHAR(256)\n" + // hex
                ");");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // onOpen runs on every open, and each public method closes the database, so the android
        // row is rebuilt on each call; read-only opens are skipped because the reload writes.
        if (!db.isReadOnly()) {
            ensureAndroidLoaded(db);
        }
    }

    private void ensureAndroidLoaded(SQLiteDatabase db) {
        // Deleting first keeps repeated opens from piling up duplicate android rows.
        db.execSQL("DELETE from drivers where deviceId='android'");
        DriverRequest request = new DriverRequest();
        request.setDeviceId("android");
        String xml = fetchDriverFromAssets("android.xml");
        CachedDriver driver = new CachedDriver(request, xml);
        // close is false because the database handed to onOpen is still being opened by the helper
        // and must stay open.
        addDriver(db, driver, false);
    }

    /**
     * Reads the asset as bytes and decodes with the platform default charset; on IOException it
     * logs and returns null, and the row is then stored with a null driverXml.
     */
    private String fetchDriverFromAssets(String name) {
        byte[] data;
        try {
            data = ByteStreams.toByteArray(context.getAssets().open("drivers/" + name));
        } catch (IOException e) {
            Log.e("CacheDriverDatabase", "Oopps couldn't read driver: " + name, e);
            return null;
        }
        return new String(data);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opens, inserts one row and closes the database in the private overload.
     */
    public void addDriver(CachedDriver driver) {
        SQLiteDatabase db = getWritableDatabase();
        addDriver(db, driver, true);

    }

    /**
     * close decides whether this call owns the database: true for public calls, false during
     * onOpen.
     */
    private void addDriver(SQLiteDatabase db, CachedDriver driver, boolean close) {
        try {
            ContentValues values = new ContentValues();
            CachedDriver.store(driver, values);
            db.insert("drivers", null, values);

        } finally {
            if (close) {
                db.close();
            }
        }

    }


    /**
     * Returns the driverXml of the first matching row, or null when no row matches.
     */
    public String getDriverXml(DriverRequest request) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            String selectQuery = "SELECT * FROM drivers WHERE " + CachedDriver.getWhereQuery(request);
            try (Cursor cursor = db.rawQuery(selectQuery, null)) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("driverXml"));
                }
                return null;
            }
        } finally {
            db.close();
        }
    }

    /**
     * The "1=1" clause matches every row, including the android row, which the next open adds
     * back.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("drivers", "1=1", null);
        } finally {
            db.close();
        }
    }
}
