/*
 * Screen for an in-app purchase of one product. On creation it registers with the event bus and
 * prepares a hidden list view that shows the strings in stringList through an ArrayAdapter. It
 * then reads the product id and an optional extra tag from the intent extras.
 */
package aldevo.android.wicisandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import aldevo.android.wicisandroid.inapp.IabHelper;

public class InAppActivity extends BaseActivity {
    /**
     * Public request code and extra keys for callers that start this activity and read its
     * results.
     */
    public static final int PURCHASE_REQUEST_CODE = 5002;
    public static final String KEY_PRODUCT_ID = "KEY_PRODUCT_ID";
    public static final String KEY_EXTRA_TAG = "KEY_EXTRA_TAG";

    @Inject
    EventBus eventBus;
    private String ITEM_SKU;

    ListView lv_in_app_log;
    IabHelper mHelper;
    List<String> stringList;
    ArrayAdapter adapter;
    private String extraTag = "";

    private static final String TAG = "aldevo.inappbilling";

    @Inject
    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);

        eventBus.register(this);
        lv_in_app_log = (ListView) findViewById(R.id.lv_in_app_log);
        // The log list starts hidden; entries added to stringList show only after
        // adapter.notifyDataSetChanged() is called and the list is made visible.
        lv_in_app_log.setVisibility(View.GONE);
        stringList = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stringList);
        lv_in_app_log.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(KEY_PRODUCT_ID)) {
                ITEM_SKU = extras.getString(KEY_PRODUCT_ID);
                // The extra tag is read only when a product id is present; otherwise, or when the
                // key is absent, it stays "".
                extraTag = extras.getString(KEY_EXTRA_TAG,"");
            }
        }
        if (ITEM_SKU != null && ITEM_SKU.isEmpty()) {
        }
    }
}
