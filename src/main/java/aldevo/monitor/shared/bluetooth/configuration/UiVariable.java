package aldevo.monitor.shared.bluetooth.configuration;

/**
 * Where a variable is shown: the widget it belongs to and its column there.
 */
public class UiVariable {
    public String widgetRef;
    public int positionInWidget;
    public String headerText;
    public String headerFontSize;
    public String measurementFontSize;
}
