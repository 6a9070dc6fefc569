/*
 * Converts the difference between two millisecond timestamps into whole days.
 */
package aldevo.android.wicisandroid.util;

public class DateUtil {
	
	/**
	 * calculate date difference
	 */
	
	public static int dateDifferenceInDays(long current, long compared){
		long diff = compared - current;
		// One day is 86,400,000 ms and integer division truncates toward zero, so +36 hours gives
		// 1 and -36 hours gives -1.
		long diffDay = diff / (60 * 60 * 1000 * 24);
    	
		return (int)diffDay;
	}
	
	
}
