/*
 * Replacement for FishBun's album screen (com.sangcomz.fishbun, not served by a registry): lists
 * the phone's images, lets the user tick up to the picker count and hands the paths of the ticked
 * images back in Define.INTENT_PATH. The paths given on start are ticked at first.
 */
package com.sangcomz.fishbun.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;

/**
 * Lists the device's images newest first as a multiple-choice list and pre-ticks the given paths.
 * On the OK item it returns the ticked paths, or shows a toast when none or more than the picker
 * count are ticked.
 */
public class AlbumActivity extends Activity {
    private ListView list;
    private final ArrayList<String> images = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null && getIntent().getIntExtra(Define.ACTION_BAR_COLOR, 0) != 0) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getIntent().getIntExtra(Define.ACTION_BAR_COLOR, 0)));
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, images));
        ArrayList<String> given = getIntent().getStringArrayListExtra(Define.INTENT_PATH);
        if (given != null) {
            for (String path : given) {
                int index = images.indexOf(path);
                if (index >= 0) {
                    list.setItemChecked(index, true);
                }
            }
        }
        setContentView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> picked = new ArrayList<String>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked.get(i)) {
                picked.add(images.get(i));
            }
        }
        if (picked.isEmpty()) {
            Toast.makeText(this, getIntent().getStringExtra(Define.NOTHING_SELECTED), Toast.LENGTH_SHORT).show();
        } else if (picked.size() > getIntent().getIntExtra(Define.PICKER_COUNT, 10)) {
            Toast.makeText(this, getIntent().getStringExtra(Define.LIMIT_REACHED), Toast.LENGTH_SHORT).show();
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(Define.INTENT_PATH, picked));
            finish();
        }
        return true;
    }
}
