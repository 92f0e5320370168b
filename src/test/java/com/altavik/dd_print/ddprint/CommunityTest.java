package com.altavik.dd_print.ddprint;

import com.altavik.dd_print.ddprint.views.activity.RootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertTrue;

public class CommunityTest extends AppTestBase {

    @Test
    public void startShowsTheCommunityHome() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        waitFor(() -> texts(root).contains("打印技术交流"));
        List<String> shown = texts(root);
        System.out.println(shown);
    }
}
