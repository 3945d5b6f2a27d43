/*
 * An EditText that caps input at CODE_LENGTH with a length filter and calls its listener from a
 * text watcher.
 */
package family.locator.find.thirdparty.password;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * One text box for a 6-character invitation code; reports the code once all 6 are entered.
 */
public class VerificationCodeInput extends EditText {

    private static final int CODE_LENGTH = 6;

    public interface Listener {
        void onComplete(String code);
    }

    private Listener listener;

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LengthFilter drops any characters past the sixth, so typing or pasting a longer code
        // keeps only the first six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change that leaves exactly six characters, so editing one
                // character of a full code reports it again. With no listener set, nothing
                // happens.
                if (s.length() == CODE_LENGTH && listener != null) {
                    listener.onComplete(s.toString());
                }
            }
        });
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }

    public void setCode(String code) {
        // setText runs the watcher too, so a six-character code set here reaches onComplete at
        // once.
        setText(code);
    }
}
