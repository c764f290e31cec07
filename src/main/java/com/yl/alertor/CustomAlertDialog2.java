/*
 * Builds a three-button message dialog from the dialog2_layout view. Unlike CustomAlertDialog it
 * has no title, and it takes button labels as plain strings, while the message is still a string
 * resource id. create() inflates the layout, sets the message, and hands each button, with its
 * label, listener and which code, to CustomAlertDialog.Builder.setButton. The dialog comes back
 * unshown.
 */
package com.yl.alertor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Dialog with a message and three buttons given as strings: positive, neutral and negative. It is
 * built through Builder; a button without a listener is hidden, and the listener closes the dialog.
 */
public class CustomAlertDialog2 extends Dialog {

    /**
     * create() always passes R.style.Dialog, the same theme CustomAlertDialog uses.
     */
    public CustomAlertDialog2(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private int message;
        private String positiveButtonText;
        private String neutralButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener neutralButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        /**
         * The label is kept as given; a null label with a listener gives a visible button with
         * empty text.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralButtonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomAlertDialog2 create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog is made before its content so that setButton's click handlers can capture
            // it.
            final CustomAlertDialog2 dialog = new CustomAlertDialog2(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog2_layout, null);
            ((TextView) layout.findViewById(R.id.dialog2_message)).setText(message);
            // The which codes let one listener serve all three buttons: BUTTON_POSITIVE is -1,
            // BUTTON_NEUTRAL is -3 and BUTTON_NEGATIVE is -2.
            CustomAlertDialog.Builder.setButton(dialog, layout.findViewById(R.id.dialog2_positive), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            CustomAlertDialog.Builder.setButton(dialog, layout.findViewById(R.id.dialog2_neutral), neutralButtonText,
                    neutralButtonClickListener, DialogInterface.BUTTON_NEUTRAL);
            CustomAlertDialog.Builder.setButton(dialog, layout.findViewById(R.id.dialog2_negative), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            // As in CustomAlertDialog, the parentless layout gets full width and wrapped height
            // here.
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }
    }
}
