/*
 * Holds user-entered values, one per tag, and sends each to the data stream only when it has
 * changed. addText and addWeight store a non-empty value under a fixed tag. On each call, update
 * emits every variable marked changed and then clears its mark. Each variable is locked during
 * both steps, so a value set between the check and the clear is not lost.
 */
package aldevo.android.wicisandroid.local.manual;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;

@Singleton
public class ManualDataProvider extends AbstractProvider {

    @Inject
    private ConnectionStatusProvider connectionStatus;

    /**
     * Copy-on-write so that update can iterate while a new tag is being added.
     */
    private List<ManualVariable> variables = new CopyOnWriteArrayList<>();

    @Inject
    public ManualDataProvider(EventBus eventBus) {
        super(eventBus);
    }


    @Override
    public Providers provider() {
        return Providers.MANUAL;
    }

    @Override
    protected void onActivate() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected void onDeactivate() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void update() {

        for (ManualVariable v : variables) {
            synchronized (v) {
                if (v.hasChanged()) {
                    addData(v.tag, v.data);
                    v.sent();
                }
            }
        }

    }

    public void addText(String value) {
        // isEmpty is true for null and for "", so neither is stored.
        if (!StringUtils.isEmpty(value)) {
            addManualData("text", value);
        }
    }


    public void addWeight(String weight) {
        if (!StringUtils.isEmpty(weight)) {
            addManualData("weight", weight);
        }
    }

    private void addManualData(String tag, String value) {
        ManualVariable var = getOrCreateVariable(tag);

        synchronized (var) {
            var.setData(value);
        }
    }

    /**
     * Returns the existing variable for the tag, creating and appending it on first use.
     */
    private ManualVariable getOrCreateVariable(String tag) {
        for (ManualVariable m : variables) {
            if (m.tag.equals(tag)) {
                return m;
            }
        }

        ManualVariable var = new ManualVariable(tag);
        variables.add(var);
        return var;
    }

    private class ManualVariable {
        boolean changed;
        String data;
        String tag;

        public ManualVariable(String tag) {
            this.tag = tag;
        }

        public boolean hasChanged() {
            return changed;
        }

        /**
         * Only a different value marks the variable: setting weight "70" twice sends it once, and
         * a later "71" sends again.
         */
        public void setData(String value) {
            if (this.data == null || !this.data.equals(value)) {
                changed = true;
                this.data = value;
            }
        }

        public void sent() {
            changed = false;
        }
    }


}
