/*
 * Wraps a CountDownLatch that onSatPhoneCheckComplete counts down and awaitComponentShutdown waits
 * on.
 */
package aldevo.android.wicisandroid.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExitAppEvent {

    private CountDownLatch latch = new CountDownLatch(0);

    public void onSatPhoneCheckComplete() {
        latch.countDown();
    }

    public void awaitComponentShutdown() {
        if (latch.getCount() != 0) {
            try {
                // A zero timeout makes await return at once instead of blocking.
                latch.await(0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
