/*
 * Stand-in for the support library's AlertDialog, written for this app: a platform AlertDialog
 * (so Robolectric's ShadowAlertDialog sees it) with a small chained Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** setCancelable */
        public Builder d(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** setMessage from a string resource */
        public Builder g(int messageId) {
            return h(context.getText(messageId));
        }

        /** setMessage */
        public Builder h(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setTitle from a string resource */
        public Builder l(int titleId) {
            return m(context.getText(titleId));
        }

        /** setTitle */
        public Builder m(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setNegativeButton */
        public Builder i(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** setPositiveButton */
        public Builder k(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** create: a new dialog holding everything set so far; it is not shown. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }
    }
}
