/*
 * Dialog showing a QR code and a message chosen by the caller's role, built through the nested
 * Builder. The Builder collects the context, drawable, role and an optional OK listener; create()
 * inflates the QR layout into a dialog with the R.style.Dialog theme, picks the message and image
 * visibility from the role, and wires or hides the OK button.
 */
package com.yl.alertor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomAlertDialog3 extends Dialog {

    public CustomAlertDialog3(Context context) {
        super(context);
    }

    public CustomAlertDialog3(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters return the builder for chaining; setAuthorization must be called before create(),
     * which calls equals on the role.
     */
    public static class Builder {

        private Context context;
        private Bitmap qrCodeBitmap;
        private Drawable qrCodeDrawable;
        private View contentView;
        private String authorization;
        private DialogInterface.OnClickListener
                OKButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setImageView(Drawable qrCodeDrawable) {
            this.qrCodeDrawable = qrCodeDrawable;
            return this;
        }

        public Builder setContentView(View v) {
            contentView = v;
            return this;
        }

        public Builder setAuthorization(String authorization) {
            this
                    .authorization = authorization;
            return this;
        }

        public Builder setOKButton(DialogInterface.OnClickListener listener) {
            OKButtonClickListener = listener;
            return this;
        }

        /**
         * 将Builder里面的参数设置到Dialog中。
         */
        public CustomAlertDialog3 create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 使用定义好的style
            final CustomAlertDialog3 dialog = new CustomAlertDialog3(context,
                    R.style.Dialog);

            View layout = inflater.inflate(R.layout.dialog_qr_layout, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Only "master" gets the first message; "slave" and any other role get the second.
            if (authorization.equals("master")) {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text1);
            } else if (authorization.equals("slave")) {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text2);
            } else {
                ((TextView) layout.findViewById(R.id.tv_qr_message)).setText(R.string.qr_text2);
            }

            // Only "master" shows the drawable, set as the image view's background; every other
            // role hides the image view.
            if (authorization.equals("master")) {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setBackgroundDrawable(qrCodeDrawable);
            } else if (authorization.equals("slave")) {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setVisibility(View.GONE);
            } else {
                ((ImageView) layout.findViewById(R.id.iv_qr_image)).setVisibility(View.GONE);
            }

            // With a listener, tapping OK calls it with this dialog and BUTTON_NEGATIVE as the
            // button id, and dismissing is left to the listener; without one the button is hidden.
            if (OKButtonClickListener != null) {
                ((Button) layout.findViewById(R.id.qr_ok))
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        OKButtonClickListener
                                                .onClick(dialog,
                                                        DialogInterface.BUTTON_NEGATIVE);
                                    }
                                });
            } else {
                layout.findViewById(R.id.qr_ok).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
