package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Topic rows of the user's followed and published posts; shown as the featured-post rows.
 */
public class MyCallingAdapter extends CullingAdapter {

    /**
     * Uses the same rows and layout as CullingAdapter and overrides nothing.
     */
    public MyCallingAdapter(Context context, List<HashMap<String, Object>> list) {
        super(context, list);
    }
}
