package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's web view; behaves as the platform WebView.
 */
public class WebView extends android.webkit.WebView {

    /**
     * The two-argument constructor lets layouts inflate it from XML.
     */
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
