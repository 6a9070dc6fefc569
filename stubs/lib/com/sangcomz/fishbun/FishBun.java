/*
 * Replacement for com.sangcomz.fishbun.FishBun (FishBun image-picker library, not served by a
 * registry): collects the picker's settings and starts the album for a result with request code
 * Define.ALBUM_REQUEST_CODE; the picked paths come back in the extra Define.INTENT_PATH.
 */
package com.sangcomz.fishbun;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sangcomz.fishbun.define.Define;
import com.sangcomz.fishbun.ui.AlbumActivity;

import java.util.ArrayList;

/**
 * Gathers picker settings through chained setters, then packs them into an Intent starting
 * AlbumActivity for a result.
 */
public class FishBun {
    private final Fragment fragment;
    private int pickerCount = 10;
    private int actionBarColor;
    private String limitReached = "";
    private String nothingSelected = "";
    private ArrayList<String> paths = new ArrayList<String>();

    private FishBun(Fragment fragment) {
        this.fragment = fragment;
    }

    public static FishBun with(Fragment fragment) {
        return new FishBun(fragment);
    }

    public FishBun setPickerCount(int count) {
        pickerCount = count;
        return this;
    }

    /**
     * This stub ignores statusBarColor, whereas FishBun also colors the status bar with it.
     */
    public FishBun setActionBarColor(int color, int statusBarColor) {
        actionBarColor = color;
        return this;
    }

    public FishBun textOnImagesSelectionLimitReached(String text) {
        limitReached = text;
        return this;
    }

    public FishBun textOnNothingSelected(String text) {
        nothingSelected = text;
        return this;
    }

    public FishBun setArrayPaths(ArrayList<String> arrayPaths) {
        if (arrayPaths != null) {
            paths = arrayPaths;
        }
        return this;
    }

    public void startAlbum() {
        Intent intent = new Intent(fragment.getActivity(), AlbumActivity.class);
        intent.putExtra(Define.PICKER_COUNT, pickerCount);
        intent.putExtra(Define.ACTION_BAR_COLOR, actionBarColor);
        intent.putExtra(Define.LIMIT_REACHED, limitReached);
        intent.putExtra(Define.NOTHING_SELECTED, nothingSelected);
        intent.putStringArrayListExtra(Define.INTENT_PATH, paths);
        fragment.startActivityForResult(intent, Define.ALBUM_REQUEST_CODE);
    }
}
