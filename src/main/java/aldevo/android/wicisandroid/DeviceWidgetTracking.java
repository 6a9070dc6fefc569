/*
 * A tracking-screen tile with the same staleness scheme as DeviceWidget: a timer shared by all
 * instances checks every 3 s and shows "***" after 10 s without an update. Its columns are detail
 * layouts inflated into a LinearLayout, and setHeader needs an Activity for its inflater. Font
 * sizes are only recorded, never applied. setAnyValue writes a value exactly as given, without the
 * "-1" → "---" substitution that setValue makes. DeviceTracking creates these tiles and drives
 * them through setHeader, initialize, setValue and setAnyValue.
 */
package aldevo.android.wicisandroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import aldevo.monitor.shared.bluetooth.configuration.UiWidget;

public class DeviceWidgetTracking extends TableLayout {

    private final ImageView icon;
    /**
     * Separate from DeviceWidget's timer: one thread for all DeviceWidgetTracking instances.
     */
    private static final Timer timer = new Timer();
    private final LinearLayout widgetVariablesContainer;
    private Map<Integer, TextViewHolder> textViewCache = new HashMap<Integer, TextViewHolder>();
    private final TextView text;
    private long lastUpdated;
    /**
     * Kept so that onDetachedFromWindow can cancel this widget's task.
     */
    private TimerTask staleCheck;

    public DeviceWidgetTracking(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.device_widget_view_tracking, this, true);

        icon = (ImageView) findViewById(R.id.widgetIcon);
        widgetVariablesContainer = (LinearLayout) findViewById(R.id.widgetVariables);
        text = (TextView) findViewById(R.id.widgetText);

        timer.scheduleAtFixedRate(staleCheck = new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() >= lastUpdated + 10 * 1000) {
                            Collection<TextViewHolder> values = DeviceWidgetTracking.this.textViewCache.values();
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
     * The first child of widgetVariables must be a LinearLayout that holds one inflated detail
     * view per position. Each detail contributes its tv_value to the cache. headerFontSize is not
     * used, and the views are changed directly, so the caller must be on the UI thread.
     */
    public void setHeader(int position, String headerText, String headerFontSize, Activity activity) {
        LinearLayout headers = (LinearLayout) widgetVariablesContainer.getChildAt(0);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Requesting position 2 on an empty widget inflates details 0, 1 and 2 in order. Inflating
        // with a null root drops the detail root's layout params, so addView applies default ones.
        for (int i = headers.getChildCount(); i <= position; i++) {
            View view = inflater.inflate(R.layout.device_widget_view_tracking_details, null);

            TextView header = (TextView) view.findViewById(R.id.tv_header);
            TextView value = (TextView) view.findViewById(R.id.tv_value);
            textViewCache.put(i, new TextViewHolder(value));
            headers.addView(view);
        }
        // Assumes the detail root is a LinearLayout whose first child is the header TextView.
        LinearLayout view = (LinearLayout) headers.getChildAt(position);
        TextView header = (TextView) view.getChildAt(0);
        header.setText(headerText);
    }

    /**
     * Posts to the UI thread. lastUpdated is refreshed even without a holder, and "-1" is shown as
     * "---".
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
     * Same as setValue except that the text is written unchanged. DeviceTracking uses it so a
     * steps altitude of "-1" is displayed as is.
     */
    public void setAnyValue(final int position, final String value, final String valueFontSize) {
        post(new Runnable() {
            @Override
            public void run() {
                lastUpdated = System.currentTimeMillis();
                TextViewHolder holder = textViewCache.get(position);
                if (holder != null) {
                    holder.setTextSizeIfChanged(valueFontSize);
                        holder.setTextIfChanged(value);
                }
            }
        });
    }

    private void setIcon(String icon) {
        this.icon.setVisibility(VISIBLE);
        text.setVisibility(INVISIBLE);
        //TODO: Change to actual icon...
        this.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.healthicon));
    }

    public void initialize(UiWidget androidWidget) {
        System.out.println("DeviceWidget.initialize androidWidget = [" + androidWidget + "]");
        if (androidWidget.iconType != null) {
            setIcon(androidWidget.iconType);
        } else {
            setIconText(androidWidget.textIconText, androidWidget.textIconColor, androidWidget.textIconFontSize);
        }
    }

    /**
     * Only the text is applied; the colour and font size arguments are not read.
     */
    private void setIconText(String textIconText, String textIconColor, String textIconFontSize) {
        icon.setVisibility(INVISIBLE);
        text.setVisibility(VISIBLE);
        text.setText(textIconText);
    }

    /**
     * Remembers the last text so identical updates are skipped. fontSize is tracked but never
     * applied to the TextView.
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
            }
        }
    }


}
