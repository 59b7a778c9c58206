/*
 * Builds a dialog from dialog_input and exposes its title, field and confirm button as public
 * fields, so a caller sets the title and attaches the confirm action itself. A TextWatcher copies
 * each finished edit into input, so the caller reads the typed text without querying the view.
 */
package com.norletor.yongleSmart;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A title, one input field and a confirm button. input always holds the field's current text.
 */
public class InputDialog extends Dialog {
    public TextView tvTitle;
    public EditText tvInput;
    public Button btnConfirm;
    /**
     * Starts empty, so confirming before any edit gives an empty string, not null.
     */
    public String input = "";

    public InputDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_input);
        tvTitle = findViewById(R.id.tv_title);
        tvInput = findViewById(R.id.tv_input);
        btnConfirm = findViewById(R.id.btn_confirm);
        tvInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                input = s.toString();
            }
        });
    }
}
