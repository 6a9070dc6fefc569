package aldevo.android.wicisandroid.temperature.blelibrary.base;

/**
 * The kinds of device the temperature library drives; every listener call names one.
 */
public enum DeviceType {
    T1
}
