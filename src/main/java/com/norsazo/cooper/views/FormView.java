package com.norsazo.cooper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;

/**
 * A field of a form: its label (android:text) over a text entry (android:inputType). The label
 * turns red while the field is marked invalid (the activated state); an optional field says so in
 * its hint. Finishing the entry on the keyboard is reported to the listener, which moves on.
 */
public class FormView extends LinearLayout {

    public interface FormViewListener {
        void formViewFinishedEntry(FormView formView);
    }

    private EditText input;
    private FormViewListener formViewListener;

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormView);
        CharSequence labelText = a.getText(R.styleable.FormView_android_text);
        // Without android:inputType the entry takes plain text.
        int inputType = a.getInt(R.styleable.FormView_android_inputType, InputType.TYPE_CLASS_TEXT);
        a.recycle();
        if (labelText != null) {
            TextView label = new TextView(context);
            label.setText(labelText);
            label.setTextColor(getResources().getColorStateList(R.color.form_label));
            addView(label);
        }
        // Called during this constructor, so a subclass override runs before the subclass's own
        // fields are initialised. The label, if any, is already added above.
        addInput(context, inputType);
    }

    /**
     * Adds the view that takes the value.
     */
    protected void addInput(Context context, int inputType) {
        input = new EditText(context);
        input.setInputType(inputType);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                finishedEntry();
                // Consumes every editor action, including Enter on a hardware keyboard, so default
                // focus handling doesn't also run. The listener decides where to go next.
                return true;
            }
        });
        addView(input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    protected void finishedEntry() {
        if (formViewListener != null) {
            formViewListener.formViewFinishedEntry(this);
        }
    }

    public void setFormViewListener(FormViewListener formViewListener) {
        this.formViewListener = formViewListener;
    }

    public String getValue() {
        return input.getText().toString();
    }

    public void clear() {
        input.setText("");
    }

    public void setIsOptional(boolean optional) {
        // A null hint clears any earlier optional hint.
        input.setHint(optional ? getContext().getString(R.string.form_field_optional) : null);
    }

    public void setIsValid(boolean valid) {
        // Invalid shows through the activated state, which the form_label colour list draws red.
        setActivated(!valid);
    }
}
