/*
 * Builds one ImageView per URL in the "data" string list, hands them to the pager adapter in list
 * order, and opens at the requested index.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager of the image URLs in extra "data", opened at extra "position".
 */
public class ShowBigPicturePagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_picture_pager);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        List<View> viewList = new ArrayList<>();
        // The "data" extra must be present; iterating a missing list would throw.
        for (String url : getIntent().getStringArrayListExtra("data")) {
            ImageView imageView = new ImageView(this);
            // Null or empty URLs still get a blank page, so page indices keep matching the list
            // positions.
            if (url != null && !url.equals("")) {
                Picasso.with(this).load(url).into(imageView);
            }
            viewList.add(imageView);
        }
        pager.setAdapter(new PagerAdapter(viewList, new ArrayList<String>()));
        // ViewPager clamps an out-of-range position to the nearest valid page.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
