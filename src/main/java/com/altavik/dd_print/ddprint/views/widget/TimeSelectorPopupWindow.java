/*
 * Shows a full-width popup with a date picker and a submit button, and on submit sends the picked
 * date to a listener as a year-month-day string. create() inflates and wires the views and must
 * run before the popup is shown. The listener must be set beforehand, since the click handler
 * calls it without a null check.
 */
package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.altavik.dd_print.ddprint.R;

public class TimeSelectorPopupWindow extends PopupWindow {

    Button submit;
    DatePicker datePicker;
    OnTimeSelectListener onTimeSelectListener;
    View rootView;
    Context context;

    public TimeSelectorPopupWindow(Context context) {
        super(context);
        this.context = context;
    }

    public void create() {

        rootView = LayoutInflater.from(context).inflate(R.layout.child_popup_date_selector_view, null);
        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        submit = (Button) rootView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based
                onTimeSelectListener.onTimeSelect(
                        datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth());
            }
        });

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        // A fixed pixel margin subtracted from the available height, where the menu popup uses a
        // quarter of the screen width instead.
        int toolBarSize = 150;

        this.setContentView(this.rootView);
        this.setWidth(metrics.widthPixels);
        // The height is whatever PopupWindow reports as available for the root view as anchor,
        // minus the fixed margin, so it shrinks on shorter screens while the width always matches
        // the display.
        this.setHeight(this.getMaxAvailableHeight(this.rootView) - toolBarSize);
        this.setAnimationStyle(R.style.AnimPopupWindow);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public OnTimeSelectListener getOnTimeSelectListener() {
        return onTimeSelectListener;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener onTimeSelectListener) {
        this.onTimeSelectListener = onTimeSelectListener;
    }

    public interface OnTimeSelectListener {
        public void onTimeSelect(String time);
    }
}
