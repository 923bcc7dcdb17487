package com.norsazo.cooper.views;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;

/**
 * A form field that is a check box with a description beside it (whose links open); its value is
 * "true" while checked and empty otherwise, so a required box must be checked.
 */
public class FormCheckBoxView extends FormView {

    private CheckBox checkBox;
    private TextView description;

    public FormCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This runs inside the FormView constructor. These fields must stay without initialisers, or
     * the initialisers would overwrite these assignments once the super constructor returns.
     */
    @Override
    protected void addInput(Context context, int inputType) {
        LinearLayout row = new LinearLayout(context);
        checkBox = new CheckBox(context);
        description = new TextView(context);
        description.setTextColor(getResources().getColorStateList(R.color.form_label));
        // Without a movement method, links in the description don't respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        row.addView(checkBox);
        row.addView(description, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDescription(Spannable text) {
        description.setText(text);
    }

    @Override
    public String getValue() {
        return checkBox.isChecked() ? "true" : "";
    }

    @Override
    public void clear() {
        checkBox.setChecked(false);
    }

    /**
     * The base class's input is never created here, so the base method can't run. A check box
     * shows no optional hint.
     */
    @Override
    public void setIsOptional(boolean optional) {
    }
}
