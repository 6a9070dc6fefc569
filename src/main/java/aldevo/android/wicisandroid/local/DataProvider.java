/*
 * Contract shared by single providers and containers: identify the kind, init, update regularly
 * and report readings to one listener.
 */
package aldevo.android.wicisandroid.local;

import android.content.Context;

import aldevo.android.wicisandroid.remote.AldevoConnection;

public interface DataProvider {
    Providers provider();

    void update();

    void init(Context context, AldevoConnection connection);

    void setListener(LocalDataListener listener);

    boolean hasListener();

    LocalDataListener getListener();
}
