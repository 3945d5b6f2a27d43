/*
 * A text view whose constructors all load the Roboto Medium font from the app's assets and apply
 * it. The two shorter constructors chain to the three-argument one, so every path applies the
 * font. If loading fails, the stack trace is printed and the inherited typeface stays.
 */
package family.locator.find.thirdparty;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoMediumTextView extends AppCompatTextView {

    public RobotoMediumTextView(Context context) {
        this(context, null);
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextMediumType(context);
    }

    private void setTextMediumType(Context context) {
        try {
            Typeface rubik = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            setTypeface(rubik);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the platform "sans-serif-medium" family on API 21 and above, and plain sans-serif
     * below that. It then applies the font, printing any exception instead of throwing it.
     */
    private void setTypeface() {
        Typeface font;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                font = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            } else {
                font = Typeface.SANS_SERIF;
            }
            setTypeface(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
