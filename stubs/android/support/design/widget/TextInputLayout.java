/*
 * Stand-in for the design library's TextInputLayout, written for this app: a vertical layout
 * around an EditText that keeps the EditText's hint as a small label above it while the field holds
 * text, and can add a "Show password" toggle below it.
 */
package android.support.design.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private CheckBox passwordToggle;

    public TextInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Adds the label above the EditText: it shows the EditText's hint, and only while the field
     * holds text (an empty field shows the hint itself). Does nothing without a hinted EditText.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final EditText editText = findEditText();
        if (editText == null || editText.getHint() == null) {
            return;
        }
        // The EditText keeps its hint, and this label is shown only while the field has text; the
        // design library moves the hint into its own label, which stays shown and floats up once
        // the field has text.
        final TextView hintLabel = new TextView(getContext());
        hintLabel.setText(editText.getHint());
        hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintLabel.setVisibility(editText.length() > 0 ? VISIBLE : GONE);
        addView(hintLabel, indexOfChild(editText), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                hintLabel.setVisibility(text.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    /**
     * When enabled, adds a toggle that shows the EditText's text in clear when checked and hides
     * it (password dots) when not; it starts unchecked, hiding the text. Disabling removes the
     * toggle and hides the text again. Does nothing without an EditText child.
     */
    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        final EditText editText = findEditText();
        if (editText == null) {
            return;
        }
        if (enabled) {
            if (passwordToggle != null) {
                return;
            }
            // Any EditText gets password dots here; the library's toggle only appears for a field
            // that already hides its text, and it is an eye icon, not a checkbox.
            setShown(editText, false);
            passwordToggle = new CheckBox(getContext());
            passwordToggle.setText("Show password");
            passwordToggle.setChecked(false);
            passwordToggle.setOnCheckedChangeListener((button, checked) -> setShown(editText, checked));
            addView(passwordToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else if (passwordToggle != null) {
            removeView(passwordToggle);
            passwordToggle = null;
            setShown(editText, false);
        }
    }

    private static void setShown(EditText editText, boolean shown) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setTransformationMethod(shown ? null : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) {
            editText.setSelection(start, end);
        }
    }

    private EditText findEditText() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }
}
