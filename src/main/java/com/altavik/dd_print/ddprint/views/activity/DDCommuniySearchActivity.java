/*
 * Shows the activity_ddcommuniy_search layout and nothing more; it binds no views and makes no
 * requests, unlike CommunitySearchActivity.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.altavik.dd_print.ddprint.R;

/**
 * 搜索墙刊
 */
public class DDCommuniySearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddcommuniy_search);
    }
}
