/*
 * Builds a themed dialog from the dialog_layout view. The Builder keeps the title and message as
 * string resource ids and resolves each button label through the context when it is set. create()
 * inflates the layout, fills the two text views and wires each button through the static,
 * package-visible setButton, which CustomAlertDialog2 also uses for its three buttons. create()
 * does not show the dialog. A button click hands the listener this dialog and that button's which
 * code.
 */
package com.yl.alertor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with a title, a message and up to two buttons, each given as a string id. It is built
 * through Builder; a button without a listener is hidden, and the listener closes the dialog.
 */
public class CustomAlertDialog extends Dialog {

    /**
     * The theme comes from the caller; create() always passes R.style.Dialog.
     */
    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private int title;
        private int message;
        private CharSequence positiveButtonText;
        private CharSequence negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * The context is used twice: to resolve button labels as they are set, and to reach the
         * inflater in create().
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Stored as a resource id and resolved only in create(), by TextView.setText(int).
         */
        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        /**
         * The label is fetched at once with getText, so styled text keeps its spans; calling this
         * again replaces both the label and the listener.
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * The layout is inflated with no parent, so its size comes from the LayoutParams passed to
         * setContentView below: full width and wrapped height.
         */
        public CustomAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomAlertDialog dialog = new CustomAlertDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_layout, null);
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            // Each button reports its own which code, so a single listener given to both buttons
            // can tell them apart: BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
            setButton(dialog, layout.findViewById(R.id.dialog_positive), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, layout.findViewById(R.id.dialog_negative), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        /**
         * Shows the button with its text and reports a click to the listener as which, or hides
         * the button when there is no listener.
         */
        static void setButton(final Dialog dialog, Button button, CharSequence text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // GONE, not INVISIBLE, so the hidden button takes no room; a label set with a null
            // listener never appears.
            if (listener == null) {
                button.setVisibility(View.GONE);
                return;
            }
            // The click handler does not dismiss the dialog itself.
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
