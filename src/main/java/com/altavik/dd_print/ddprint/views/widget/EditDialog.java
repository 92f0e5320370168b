/*
 * Shows a dialog whose content is an inflated layout holding a title, a text field and a submit
 * button, and hands the field's text to a listener when the button is pressed. The constructor
 * only stores the context. create(title) builds the views and must run before the dialog is shown.
 * The listener must be set before submit is pressed, because the click handler calls it without a
 * null check.
 */
package com.altavik.dd_print.ddprint.views.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;

public class EditDialog extends Dialog {

    private View rootView;

    private Context context;
    private AppCompatTextView title;
    private AppCompatEditText name;
    private AppCompatButton submit;
    private OnSubmitClickListener onSubmitClickListener;

    public EditDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void create(String title) {
        rootView = LayoutInflater.from(context).
                inflate(R.layout.popup_window_dialog_container_view, null);

        this.title = (AppCompatTextView) rootView.findViewById(R.id.title);
        this.name = (AppCompatEditText) rootView.findViewById(R.id.nameText);
        this.submit = (AppCompatButton) rootView.findViewById(R.id.submit);
        this.title.setText(title);

        this.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field's text at click time, so it reflects whatever the user has typed
                // up to that press.
                onSubmitClickListener.onSubmit(BasicUtils.getText(name));
            }
        });
        // Clears the dialog's own window title; the title passed to create is shown in the
        // layout's title view instead.
        this.setTitle("");
        this.setContentView(this.rootView);
        this.getWindow().setWindowAnimations(R.style.AnimPopupWindow);
    }


    public OnSubmitClickListener getOnSubmitClickListener() {
        return onSubmitClickListener;
    }

    public void setOnSubmitClickListener(OnSubmitClickListener onSubmitClickListener) {
        this.onSubmitClickListener = onSubmitClickListener;
    }

    public interface OnSubmitClickListener {
        public void onSubmit(String name);
    }
}
