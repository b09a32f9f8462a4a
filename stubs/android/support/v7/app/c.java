// Stand-in for the support library's obfuscated dialog class and its builder (names that no registry serves),
// written from the screens' calls: the dialog is the real AlertDialog, and the builder hands each setting on to it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private boolean cancelable = false;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** The dialog can be cancelled with Back. */
        public a a() {
            cancelable = true;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button and what it does. */
        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The negative (Cancel) button and what it does. */
        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            // Without a() or a cancel listener this dialog can't be cancelled, unlike one from
            // AlertDialog.Builder, which is cancelable unless told otherwise.
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
