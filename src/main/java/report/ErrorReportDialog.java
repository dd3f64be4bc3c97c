/*
 * Shows a dialog where the driver types a free-text problem report. On the positive button, the
 * text is sent through the base class's service, and a toast confirms it was sent.
 */
package report;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

/**
 * The driver describes a problem; the text goes to the error reports through the service.
 */
public class ErrorReportDialog extends BaseDialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new ErrorReportDialog().show(fragmentManager, "ErrorReportDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The edit field is created in code and captured by the button lambda, which reads its
        // text when the button is pressed.
        final EditText messageEdit = new EditText(requireContext());
        messageEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageEdit.setMinLines(3);
        messageEdit.setHint(R.string.error_report_hint);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.error_report)
                .setView(messageEdit)
                .setPositiveButton(R.string.error_report_send, (dialog, which) -> sendReport(messageEdit.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void sendReport(String message) {
        // Text that is empty after trimming is not sent. Nothing is sent either when
        // ensureServiceAvailable returns false; in both cases nothing is shown to the driver.
        if (StringUtils.isEmpty(message.trim()) || !ensureServiceAvailable()) return;
        try {
            service.reportUserMessage(message);
            Toast.makeText(requireContext(), R.string.error_report_sent, Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            // On a remote failure the trace is only printed and no toast appears, so the driver
            // gets no sign of the error.
            e.printStackTrace();
        }
    }

    /**
     * Overridden with an empty body, so the base class's layout step does nothing for this dialog.
     */
    @Override
    protected void applyDialogLayout() {
    }
}
