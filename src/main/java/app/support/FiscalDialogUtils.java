package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fiscal.FiscalQrDialogFragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Диалоги фискального чека: ожидание регистрации и QR код с печатью
 */
public class FiscalDialogUtils {
    private static final String QR_TAG = "FiscalQrDialogFragment";
    private static final String PROGRESS_TAG = "FiscalProgressDialog";

    public static void showFiscalDialog(FragmentManager manager, int orderId, String qrCode, String printData) {
        Fragment progress = manager.findFragmentByTag(PROGRESS_TAG);
        if (progress instanceof DialogFragment) {
            ((DialogFragment) progress).dismissAllowingStateLoss();
        }

        FiscalQrDialogFragment.newInstance(orderId, qrCode, printData).show(manager, QR_TAG);
    }

    public static void showFiscalProgressDialog(Context context, FragmentManager manager, int orderId) {
        ProgressDialogFragment.newInstance(context.getString(R.string.fiscal_check_registering, orderId))
                .show(manager, PROGRESS_TAG);
    }

    public static class ProgressDialogFragment extends DialogFragment {

        public static ProgressDialogFragment newInstance(String message) {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(requireArguments().getString("message"))
                    .setView(new ProgressBar(requireContext()))
                    .create();
        }
    }
}
