/*
 * A table tile that shows an image icon or a coloured text icon above a grid with one header
 * column and one value column per position. setHeader grows the columns on demand and caches each
 * value TextView by position. setValue posts writes to the UI thread and records the time of the
 * update. Every 3 s a task on a timer shared by all instances checks that time, and if nothing has
 * been written for 10 s it shows "***" in every value. onDetachedFromWindow cancels that task.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import aldevo.monitor.shared.bluetooth.configuration.UiWidget;

public class DeviceWidget extends TableLayout {

    private final ImageView icon;
    /**
     * Static, so all DeviceWidget instances share one timer thread, with one task per widget.
     */
    private static final Timer timer = new Timer();
    private final TableLayout widgetVariablesContainer;
    /**
     * Filled by setHeader; setValue does nothing for a position that has no header yet.
     */
    private Map<Integer, TextViewHolder> textViewCache = new HashMap<Integer, TextViewHolder>();
    private final TextView text;
    /**
     * Starts at 0, so the first check, 3 s after construction, shows "***" in all cached values
     * until a value arrives.
     */
    private long lastUpdated;
    private TimerTask staleCheck;

    public DeviceWidget(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.device_widget_view, this, true);

        icon = (ImageView) findViewById(R.id.widgetIcon);
        widgetVariablesContainer = (TableLayout) findViewById(R.id.widgetVariables);
        text = (TextView) findViewById(R.id.widgetText);

        // The first run is after 3000 ms and then every 3000 ms. The timer thread only posts the
        // check, so reading lastUpdated and writing text both happen on the UI thread. Staleness
        // covers the whole widget: an update at any position resets it for all of them, and "***"
        // appears between 10 and 13 s after the last update.
        timer.scheduleAtFixedRate(staleCheck = new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() >= lastUpdated + 10 * 1000) {
                            Collection<TextViewHolder> values = DeviceWidget.this.textViewCache.values();
                            for (TextViewHolder holder : values) {
                                holder.setTextIfChanged("***");
                            }
                        }
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * A widget taken off the screen is not shown again, so its task leaves the shared timer.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        staleCheck.cancel();
    }

    /**
     * Expects the layout's first row to hold headers and its second row values. Columns are added
     * from the current count up to position, so position 3 on an empty widget creates columns 0 to
     * 3, while a smaller position only relabels. It touches views directly, and Integer.valueOf
     * throws NumberFormatException for a font size that is not an integer.
     */
    public void setHeader(int position, String headerText, String headerFontSize) {
        TableRow headers = (TableRow) widgetVariablesContainer.getChildAt(0);
        TableRow values = (TableRow) widgetVariablesContainer.getChildAt(1);
        for (int i = headers.getChildCount(); i <= position; i++) {
            TextView header = new TextView(getContext());
            header.setGravity(Gravity.CENTER);
            headers.addView(header, i);

            TextView value = new TextView(getContext());
            textViewCache.put(i, new TextViewHolder(value));
            value.setGravity(Gravity.CENTER);
            value.setMaxLines(5);
            // setMaxWidth takes pixels.
            value.setMaxWidth(300);
            values.addView(value, i);
        }
        TextView header = (TextView) headers.getChildAt(position);
        header.setText(headerText);
        int textSize = Integer.valueOf(headerFontSize);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        widgetVariablesContainer.setStretchAllColumns(true);
    }

    /**
     * Posts the write to the UI thread. lastUpdated is refreshed even when no holder exists for
     * the position, and the value "-1" is shown as "---".
     */
    public void setValue(final int position, final String value, final String valueFontSize) {
        post(new Runnable() {
            @Override
            public void run() {
                lastUpdated = System.currentTimeMillis();
                TextViewHolder holder = textViewCache.get(position);
                if (holder != null) {
                    holder.setTextSizeIfChanged(valueFontSize);
                    if (String.valueOf(-1).equals(value)) {
                        holder.setTextIfChanged("---");
                    } else {
                        holder.setTextIfChanged(value);
                    }
                }
            }
        });
    }

    /**
     * The icon argument is not read, so every icon-type widget shows the healthicon drawable.
     */
    private void setIcon(String icon) {
        this.icon.setVisibility(VISIBLE);
        text.setVisibility(INVISIBLE);
        //TODO: Change to actual icon...
        this.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.healthicon));
    }

    /**
     * A non-null iconType selects the image. Otherwise the text icon is used, and Color.parseColor
     * throws IllegalArgumentException for a colour string it cannot parse.
     */
    public void initialize(UiWidget androidWidget) {
        System.out.println("DeviceWidget.initialize androidWidget = [" + androidWidget + "]");
        if (androidWidget.iconType != null) {
            setIcon(androidWidget.iconType);
        } else {
            setIconText(androidWidget.textIconText, androidWidget.textIconColor, androidWidget.textIconFontSize);
        }
    }

    private void setIconText(String textIconText, String textIconColor, String textIconFontSize) {
        icon.setVisibility(INVISIBLE);
        text.setVisibility(VISIBLE);
        text.setText(textIconText);
        text.setTextColor(Color.parseColor(textIconColor));
        int textSize = Integer.valueOf(textIconFontSize);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Remembers the last text and font size it applied, so a repeated identical update makes no
     * view call. After a stale "***", the next real value differs and is written again.
     */
    private class TextViewHolder {
        final TextView textView;
        String value;
        String fontSize;

        public TextViewHolder(TextView textView) {
            this.textView = textView;
        }

        public void setTextIfChanged(String newText) {
            if (value == null || !value.equals(newText)) {
                this.value = newText;
                textView.setText(value);
            }
        }

        public void setTextSizeIfChanged(String valueFontSize) {
            if (fontSize == null || !fontSize.equals(valueFontSize)) {
                this.fontSize = valueFontSize;
                // The font size is stored before it is parsed, so a value that fails to parse is
                // stored anyway and is not parsed again for the same string.
                int textSize = Integer.valueOf(valueFontSize);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
    }
}
