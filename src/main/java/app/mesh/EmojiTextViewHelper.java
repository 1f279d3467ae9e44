/*
 * Guards each text call on whether EmojiCompat.instance has been set. When it has, getFilters,
 * setAllCaps and setEnabled go to the wrapped EmojiTextHelper; when it has not, they do nothing or
 * only store state.
 */
package app.mesh;

import android.text.InputFilter;
import android.widget.TextView;

public final class EmojiTextViewHelper extends BackInvokedCallbackApi {
    public final EmojiTextHelper helper;

    public EmojiTextViewHelper(TextView textView) {
        this.helper = new EmojiTextHelper(textView);
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        boolean initialized = EmojiCompat.instance != null;
        // Without an instance the caller's filters come back unchanged.
        return !initialized ? filters : this.helper.getFilters(filters);
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        boolean initialized = EmojiCompat.instance != null;
        if (initialized) {
            this.helper.setAllCaps(allCaps);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        boolean initialized = EmojiCompat.instance != null;
        EmojiTextHelper emojiTextHelper = this.helper;
        if (initialized) {
            emojiTextHelper.setEnabled(enabled);
        } else {
            // Stores the flag on the helper directly, so the value is kept even though no
            // EmojiCompat instance is there to act on it.
            emojiTextHelper.enabled = enabled;
        }
    }
}
