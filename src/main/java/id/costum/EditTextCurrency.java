/*
 * Reformats its own text after every edit. The plain number comes back through
 * getCleanIntValueString and getCleanIntValue.
 */
package id.costum;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An amount field: the typed digits are shown with thousands separators, e.g. 25000 as 25.000.
 */
public class EditTextCurrency extends AppCompatEditText {

    public EditTextCurrency(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps digits only and drops leading zeros but keeps the last digit, so "007"
                // gives "7" and "000" gives "0". The lookahead then puts a dot before each group
                // of three digits counted from the end, so "1234567" becomes "1.234.567".
                String digits = s.toString().replaceAll("[^0-9]", "").replaceFirst("^0+(?=.)", "");
                String formatted = digits.replaceAll("\\B(?=(\\d{3})+$)", ".");
                if (!formatted.equals(s.toString())) {
                    // The listener is removed around setText so the change does not call
                    // afterTextChanged again. The cursor is moved to the end.
                    removeTextChangedListener(this);
                    setText(formatted);
                    setSelection(formatted.length());
                    addTextChangedListener(this);
                }
            }
        });
    }

    public String getCleanIntValueString() {
        String digits = getText() == null ? "" : getText().toString().replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "0" : digits;
    }

    public int getCleanIntValue() {
        try {
            return Integer.parseInt(getCleanIntValueString());
        } catch (NumberFormatException e) {
            // A number with too many digits for an int gives Integer.MAX_VALUE instead of
            // throwing.
            return Integer.MAX_VALUE;
        }
    }
}
