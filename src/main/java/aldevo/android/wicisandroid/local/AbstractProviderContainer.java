/*
 * Groups child providers under one Providers value and forwards update, init and setListener to
 * each child in constructor order. When an activation event names the container's provider, it
 * calls each child's handler directly.
 */
package aldevo.android.wicisandroid.local;

import android.content.Context;
import android.os.Handler;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import aldevo.android.wicisandroid.remote.AldevoConnection;

public abstract class AbstractProviderContainer implements DataProvider {

    private final List<AbstractProvider> children = new ArrayList<>();
    private final Handler handler;
    private final EventBus eventBus;

    public AbstractProviderContainer(EventBus eventBus, AbstractProvider... children) {
        this.eventBus = eventBus;
        this.handler = new Handler();
        eventBus.register(this);
        for (AbstractProvider child : children) {
            this.children.add(child);
        }
    }

    @Override
    public void update() {
        for (AbstractProvider child : children) {
            child.update();
        }
    }

    @Subscribe
    public void onProviderActivation(ProviderActivationEvent event) {
        // Children are also registered on the bus themselves. When the event names the container,
        // this direct call passes it on, but each child still acts only if the event names its own
        // provider().
        if (provider() == event.getProvider()) {
            for (AbstractProvider child : children) {
                child.onProviderActivation(event);
            }
        }
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        for (AbstractProvider child : children) {
            child.init(context, connection);
        }
    }

    @Override
    public void setListener(LocalDataListener listener) {
        for (AbstractProvider child : children) {
            child.setListener(listener);
        }
    }

    /**
     * Returns the first child's listener, or null if there are no children. This relies on
     * setListener having given all children the same listener.
     */
    @Override
    public LocalDataListener getListener() {
        for (AbstractProvider child : children) {
            return child.getListener();
        }
        return null;
    }

    @Override
    public boolean hasListener() {
        return !children.isEmpty() ? children.get(0).hasListener() : false;
    }
}
