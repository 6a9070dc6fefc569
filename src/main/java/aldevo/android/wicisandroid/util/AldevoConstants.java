package aldevo.android.wicisandroid.util;

/**
 * Holds constants shared across the app. ERROR_CODE is -1.
 */
public class AldevoConstants {
	// -----------------------------------------------------------------------------------
	// general aldevo constant(s)
	// -----------------------------------------------------------------------------------
	// return code for a Aldevo service call on an error
	public static final int ERROR_CODE = -1;
}
