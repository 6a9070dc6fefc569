package aldevo.android.wicisandroid.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets the server offers that belong to no device. selected is the user's choice on the
 * sign-up screen.
 */
public class WidgetsResponse {

    List<Widgets> nonDeviceWidgets = new ArrayList<Widgets>();

    public List<Widgets> getNonDeviceWidgets() {
        return nonDeviceWidgets;
    }

    public static class Widgets {
        String name;
        String description;
        boolean selected;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
