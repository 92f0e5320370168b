/*
 * Builds a full-width popup from the same title, text field and submit layout the edit dialog
 * uses, and signals a listener when submit is pressed without passing the field's text. create()
 * inflates the views and sizes the window, so it must run before the popup is shown. The OK
 * listener must be set first, because the click handler calls it without a null check.
 */
package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.altavik.dd_print.ddprint.R;

public class Modify_Name_Add_PopupWindow extends PopupWindow {
    private String[] names;
    private Context context;
    private View rootView;
    private AppCompatTextView title;
    private AppCompatEditText nameText;
    private AppCompatButton submit;
    OnOkClickListener onOkClickListener;
    public Modify_Name_Add_PopupWindow(Context context) {
        super(context);
        this.context = context;
    }

    public void create() {

        rootView = LayoutInflater.from(context).inflate(R.layout.popup_window_dialog_container_view, null);
        title = (AppCompatTextView) rootView.findViewById(R.id.title);
        nameText = (AppCompatEditText) rootView.findViewById(R.id.nameText);
        submit = (AppCompatButton) rootView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports only that OK was pressed; nothing in this class exposes nameText, so the
                // entered text is not handed on.
                onOkClickListener.onOk();
            }
        });

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        this.setContentView(this.rootView);
        this.setWidth(metrics.widthPixels);
        // A fixed pixel height, unlike the other popups here, which derive theirs from the
        // display; it does not change with screen size.
        this.setHeight(500);
        this.setAnimationStyle(R.style.AnimPopupWindow);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public OnOkClickListener getOnOkClickListener() {
        return onOkClickListener;
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public interface OnOkClickListener {
        public void onOk();
    }
}
