/*
 * Replacement for com.sangcomz.fishbun.define.Define (FishBun image-picker library, not served
 * by a registry): the album's request code and result extra.
 */
package com.sangcomz.fishbun.define;

public class Define {
    public static final int ALBUM_REQUEST_CODE = 27;
    public static final String INTENT_PATH = "intent_path";
    public static final String PICKER_COUNT = "picker_count";
    public static final String LIMIT_REACHED = "limit_reached";
    public static final String NOTHING_SELECTED = "nothing_selected";
    public static final String ACTION_BAR_COLOR = "action_bar_color";
}
