/*
 * Watches an EditText and runs emoji processing on each newly inserted range when EmojiCompat
 * reports load state 1. In states 0 or 3 it registers one reusable callback bound to the field
 * instead. In any other state it does nothing. reprocessText reruns processing over the whole text
 * for state 1 and restores the prior selection afterwards. The enabled flag stops processing
 * without detaching the watcher.
 */
package app.mesh;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public EmojiSpanHandler initCallback;
    public boolean enabled;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Skips layout-editor previews, a disabled watcher, a missing EmojiCompat instance,
        // deletions (before greater than count) and text that cannot carry spans.
        if (!this.editText.isInEditMode() && this.enabled && EmojiCompat.sInstance != null && before <= count && charSequence instanceof Spannable) {
            int mode = EmojiCompat.get().getLoadState();
            if (mode == 0 || mode == 3) {
                EmojiCompat instance = EmojiCompat.get();
                // The handler is created once and reused, so repeated edits made before state 1
                // all register the same object.
                if (this.initCallback == null) {
                    this.initCallback = new EmojiSpanHandler(this.editText);
                }
                instance.registerInitCallback(this.initCallback);
                return;
            }
            if (mode == 1) {
                // Only the inserted range is processed; for example, typing 2 characters at
                // position 5 processes 5 to 7.
                EmojiCompat.get().process((Spannable) charSequence, start, start + count);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public static void reprocessText(EditText editText, int loadState) {
        if (loadState == 1) {
            if (editText != null && editText.isAttachedToWindow()) {
                Editable editable = editText.getEditableText();
                // Selection bounds are read before processing and restored afterwards. If only one
                // bound is valid, the cursor is collapsed to it; if neither is valid, nothing is
                // restored.
                int selectionStart = Selection.getSelectionStart(editable);
                int selectionEnd = Selection.getSelectionEnd(editable);
                EmojiCompat compat = EmojiCompat.get();
                compat.process(editable, 0, editable == null ? 0 : editable.length());
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionStart, selectionEnd);
                    return;
                }

                if (selectionStart >= 0) {
                    Selection.setSelection(editable, selectionStart);
                    return;
                }

                if (selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionEnd);
                }
            }
        }
    }
}
