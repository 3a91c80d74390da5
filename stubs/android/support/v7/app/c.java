/*
 * Small stand-in, written from this app's callers only, for the support library's class named
 * android.support.v7.app.c: an alert dialog with its builder c.a. The builder keeps its settings
 * in params field a and creates the dialog over the platform's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {

        /** The settings the dialog is built from. */
        public static class P {
            /** The context the dialog is created in. */
            public final Context a;
            /** Title. */
            public CharSequence f;
            /** Negative button text and listener. */
            public CharSequence k;
            public DialogInterface.OnClickListener l;
            public DialogInterface.OnClickListener positiveListener;
            public View view;
            public DialogInterface.OnCancelListener cancelListener;

            P(Context context) {
                a = context;
            }
        }

        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        public a b(CharSequence title) {
            a.f = title;
            return this;
        }

        /** An OK button calling listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** The dialog's custom content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog (not shown yet). */
        public c a() {
            final c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.k != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.k, a.l);
            }
            if (a.cancelListener != null) {
                dialog.setOnCancelListener(a.cancelListener);
            }
            return dialog;
        }
    }
}
