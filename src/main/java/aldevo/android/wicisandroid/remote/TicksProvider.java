/*
 * Keeps a millisecond clock aligned with server time. initTicks records how far the local clock is
 * ahead of a server timestamp, and currentTime subtracts that offset.
 */
package aldevo.android.wicisandroid.remote;

import com.google.inject.Inject;

import java.util.logging.Logger;

public class TicksProvider {
	public static final long FAKE_ADJUSTMENT = 0;
	private Logger log;
	private long last = 0;
	private long adjustment;

	@Inject
	public TicksProvider(Logger log) {
		this.log = log;
	}

	public void initTicks(long milisAtConnection) {
		// A server time older than the last accepted one is ignored, so a stale reply cannot move
		// the clock back.
		if(last > milisAtConnection){
			log.info("Skipping initTicks because it's old?");
			return;
		}
		last = milisAtConnection;
		// Example: local 10,500 and server 10,000 give an adjustment of 500, so a later local
		// 12,500 reads as 12,000. Before any initTicks the adjustment is 0.
		adjustment = noneAdjustedTime() - milisAtConnection;
		log.info("Milis from server: " + milisAtConnection + " adjustment: " + adjustment + " localTime: " + noneAdjustedTime());
	}

	public long noneAdjustedTime(){
		return System.currentTimeMillis() + FAKE_ADJUSTMENT;
	}

	public long currentTime() {
		return noneAdjustedTime() - adjustment;
	}

}
