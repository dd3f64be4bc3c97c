/*
 * Builds and shows a yes/no alert as soon as it is constructed; no reference to the dialog is
 * kept.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Вопрос с ответом да/нет; показывается сразу при создании, "да" вызывает listener
 */
public class ConfirmDialog {

    /**
     * Resolves the string resource, then hands over to the text constructor.
     */
    public ConfirmDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        this(context, context.getString(messageId), listener);
    }

    public ConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // "No" has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
