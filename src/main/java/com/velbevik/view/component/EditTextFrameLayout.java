/*
 * Builds an input field in code: an EditText filling the width, with an image button laid over its
 * end, both children of this frame. The layout's hint, inputType and maxLines are read once in the
 * constructor and applied to the EditText. The button shows only while the field has text and is
 * enabled; a text watcher and setEnabled keep this up to date, and typing also clears any error.
 * setOnClickListener leaves the field editable, while setEditTextOnClickListener turns the text
 * part into a button.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * An input field with a clear button at its end. The field's hint, input type and lines come
 * from the layout (android:hint, android:inputType, android:maxLines). A click listener set on
 * the layout also receives clicks on the field.
 */
public class EditTextFrameLayout extends FrameLayout {

    /**
     * Order matters: the indices 0, 1 and 2 used with the TypedArray below refer to these
     * positions.
     */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType, android.R.attr.maxLines};

    protected final EditText editText;
    protected final ImageButton cleanBtn;

    public EditTextFrameLayout(Context context) {
        this(context, null);
    }

    public EditTextFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText = new EditText(context);
        cleanBtn = new ImageButton(context);
        // attrs is null when the view is built from code; the reads below then return their
        // defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        editText.setHint(a.getText(0));
        int inputType = a.getInt(1, 0);
        // 0 means the layout gave no inputType, so the EditText keeps its own.
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        // A missing maxLines counts as 1, so fields are single-line unless the layout asks for
        // more, e.g. 3 allows three lines.
        int maxLines = a.getInt(2, 1);
        if (maxLines <= 1) {
            editText.setSingleLine(true);
        } else {
            editText.setMaxLines(maxLines);
        }
        // The TypedArray must be returned once all values are read.
        a.recycle();
        int buttonSize = (int) (40 * getResources().getDisplayMetrics().density);
        // The right padding grows by the button's width so text never runs under it; 40 dp is 120
        // px at density 3.
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                editText.getPaddingRight() + buttonSize, editText.getPaddingBottom());
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cleanBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        cleanBtn.setBackground(null);
        cleanBtn.setContentDescription("clear");
        addView(cleanBtn, new LayoutParams(buttonSize, buttonSize, Gravity.END | Gravity.CENTER_VERTICAL));
        // By default the clear button empties the field.
        cleanBtn.setOnClickListener(v -> clear());
        // Run once now so an empty field starts without the button.
        updateCleanBtn();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCleanBtn();
                // Any change to the text, including clear() and setTextValue, drops a shown error.
                editText.setError(null);
            }
        });
    }

    private void updateCleanBtn() {
        cleanBtn.setVisibility(editText.length() > 0 && editText.isEnabled() ? VISIBLE : GONE);
    }

    /** The field's current text. */
    public Editable getText() {
        return editText.getText();
    }

    public EditText getEditText() {
        return editText;
    }

    public CharSequence getHint() {
        return editText.getHint();
    }

    /** Replaces the text, cursor at the end. */
    public void setTextValue(String value) {
        // A null value gives an empty field.
        editText.setText(value == null ? "" : value);
        editText.setSelection(editText.length());
    }

    /** Clears the text. */
    public void clear() {
        editText.setText("");
        editText.setError(null);
    }

    /** Shows the message as the field's error. */
    public void setError(String message) {
        // A null message only clears the error, without taking focus. A message also moves focus
        // to the field so the error shows.
        editText.setError(message);
        if (message != null) {
            editText.requestFocus();
        }
    }

    public void clearError() {
        editText.setError(null);
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setCleanBtnOnClickListener(View.OnClickListener listener) {
        // This replaces the default clear() action, as a view holds one click listener.
        cleanBtn.setOnClickListener(listener);
    }

    /** Clicks on the field (the text stays editable). */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        // The listener is also set on the EditText, which handles its own touches and would
        // otherwise keep clicks from reaching the frame's listener.
        editText.setOnClickListener(listener);
    }

    /** Clicks on the text part only; the field then acts as a button (no typing). */
    public void setEditTextOnClickListener(View.OnClickListener listener) {
        // A listener makes the text unfocusable, so tapping never opens the keyboard; passing null
        // restores focus, cursor and typing. The frame's own listener is left as it is.
        editText.setFocusable(listener == null);
        editText.setFocusableInTouchMode(listener == null);
        editText.setCursorVisible(listener == null);
        editText.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        cleanBtn.setEnabled(enabled);
        // Disabling hides the clear button even when text is present.
        updateCleanBtn();
    }

    /** True when the field holds no text. */
    public boolean isEmpty() {
        return editText.length() == 0;
    }

    /** True when the field holds text other than blanks. */
    public boolean isFilled() {
        // Blanks count as text for isEmpty but not here: "  " is neither empty nor filled.
        return editText.getText().toString().trim().length() > 0;
    }
}
