package aldevo.monitor.shared.bluetooth.configuration;

/**
 * A widget of a driver file: a row on the vitals screens with its icon.
 */
public class UiWidget {
    public String widgetRef;
    public String iconType;
    public String textIconText;
    public String textIconColor;
    public String textIconFontSize;
}
