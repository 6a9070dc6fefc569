/*
 * Base class for single data providers. Each provider registers itself on the shared EventBus and
 * switches on or off when a ProviderActivationEvent names its own Providers value. Subclasses
 * react through onActivate and onDeactivate. After init supplies the context and connection,
 * subclasses report readings through addData. Each reading goes to the local listener and, under
 * the connection's monitor, to the shared connection.
 */
package aldevo.android.wicisandroid.local;

import android.content.Context;
import android.os.Handler;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import aldevo.android.wicisandroid.config.PowerMode;
import aldevo.android.wicisandroid.remote.AldevoConnection;

public abstract class AbstractProvider implements DataProvider {
    private Context context;
    private Handler handler;
    /**
     * Volatile so a change made on the thread that posts the event is seen by threads that call
     * isActive.
     */
    private volatile boolean active = false;
    private AldevoConnection connection;
    private PowerMode powerMode;
    private final EventBus eventBus;
    private LocalDataListener listener;

    public AbstractProvider(EventBus eventBus) {
        // From here on, every ProviderActivationEvent posted on this bus reaches
        // onProviderActivation.
        eventBus.register(this);
        this.eventBus = eventBus;
        // The Handler is bound to the Looper of the thread running the constructor. A thread
        // without a Looper throws a RuntimeException here.
        handler = new Handler();
    }

    protected Handler handler() {
        return handler;
    }

    @Override
    public LocalDataListener getListener() {
        return listener;
    }

    protected Context context() {
        return context;
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    protected PowerMode getPowerMode() {
        return powerMode;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * The listener gets the real deviceId. The connection gets device, variable and reset as one
     * unit under its monitor. Before init, connection is null and only the listener is told.
     */
    protected void addData(String deviceId, String mac, String tag, Object data) {
        if (hasListener()) {
            listener.onData(deviceId, tag, data);
        }
        if (connection != null) {
            synchronized (connection) {
                connection.setDevice(deviceId, mac);
                connection.addVariable(tag, data);
                connection.resetDevice();
            }
        }
    }

    protected void addData(String tag, Object data) {
        addData(tag, data, data);
    }

    /**
     * The listener sees the value under device id "android". The connection must already be set by
     * init, because synchronizing on null throws NullPointerException.
     */
    protected void addData(String tag, Object data, Object displayValue) {
        addDisplayValue(tag, displayValue);
        // Under the same lock, so the reading is not added to another provider's device.
        synchronized (connection) {
            connection.addVariable(tag, data);
        }
    }

    protected void addDisplayValue(String tag, Object displayValue) {
        if (hasListener()) {
            listener.onData("android", tag, displayValue);
        }
    }

    @Override
    public void setListener(LocalDataListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasListener() {
        return listener != null;
    }

    public boolean isActive() {
        return active;
    }

    @Subscribe
    public void onProviderActivation(ProviderActivationEvent event) {
        if (provider() == event.getProvider()) {
            if (event.isOn()) {
                // The flag is set before the hook runs, so isActive already reports the new state
                // inside onActivate and onDeactivate.
                active = true;
                onActivate();
            } else {
                active = false;
                onDeactivate();
            }
        }
    }

    /**
     * Rounds half up to the given number of decimal places. For example, precision 2 and value
     * 3.14159 give 314.159, which rounds to 314 and divides to 3.14. Precision 0 turns 2.5 into 3.
     * A negative precision rounds to tens: precision -1 and 1234 give 1230. The result is still a
     * binary double, so it may not be an exact decimal.
     */
    protected double asAccuracy(int precision, double value) {
        double d;
        if (precision == 0) {
            d = Math.round(value);
        } else {
            double multiplicationFactor = Math.pow(10, precision);
            double interestedInZeroDPs = value * multiplicationFactor;
            d = Math.round(interestedInZeroDPs) / multiplicationFactor;
        }
        return d;
    }

    protected abstract void onActivate();

    protected abstract void onDeactivate();

    @Override
    public abstract Providers provider();


}
