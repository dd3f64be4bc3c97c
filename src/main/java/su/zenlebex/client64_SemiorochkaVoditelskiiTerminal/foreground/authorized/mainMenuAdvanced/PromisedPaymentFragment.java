/*
 * Provides a form for requesting a promised payment. The amount and length typed by the user are
 * parsed and sent to the bound service as a raw "$PROMISEDPAYMENT" command, and the service
 * answers through a PromisedPaymentsCallback registered when the connection is made. The form
 * starts disabled and becomes usable only when onPaymentInfo delivers the limits, which also fill
 * both fields. After a submit, the form stays disabled until onPaymentsUpdated or onPaymentFailed
 * arrives. The callback methods run on Binder threads, so each one posts its work through
 * mainHandler before it touches any views, and the enabled field carries the form state across
 * view recreation.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.AppLog;

import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.PromisedPaymentsCallback;

public class PromisedPaymentFragment extends BaseFragment implements View.OnClickListener  {

    /**
     * The remembered form state; onCreateView re-applies it, so a view built after the service has
     * answered still shows the right state.
     */
    boolean enabled = false;
    /**
     * Set by onPaymentInfo; onClick uses it to choose which command format to send.
     */
    boolean lengthInHours = false;

    EditText amountEdit;
    EditText lengthEdit;
    Button submitButton;

    View rootView;

    Handler mainHandler;
    /**
     * A single Toast created in onCreate; showToast only changes its text before showing it.
     */
    Toast toast;

    private PromisedPaymentsCallback.Stub serviceCallback;

    /**
     * This TextView also serves as an info line: onPaymentInfo writes the commission text here,
     * and "" clears it.
     */
    private void showError(String message) {
        TextView errorTextView = rootView.findViewById(R.id.errorTextView);
        errorTextView.setText(message);
    }

    private void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    /**
     * Each view is null-checked because service callbacks can call this before onCreateView has
     * created the views.
     */
    public void setFormEnabled(boolean mode) {
        enabled = mode;
        if (submitButton != null) {
            submitButton.setEnabled(mode);
        }

        if (amountEdit != null) {
            amountEdit.setEnabled(mode);
        }

        if (lengthEdit != null) {
            lengthEdit.setEnabled(mode);
        }

    }

    @Override
    public void onClick(View v) {

        // Clicks are ignored while no service is connected.
        if (!isServiceConnected()) {
            return;
        }

        // Clears any earlier message before the new input is validated.
        showError("");

        double amount = 0;
        double length = 0;

        try {
            // parseDouble accepts only '.' as the decimal separator, so "1,5" or an empty field
            // ends here with the invalid-amount message.
            amount = Double.parseDouble(amountEdit.getText().toString());
        } catch (Exception e) {
            showError(getString(R.string.promised_payment_invalid_amount));
            return;
        }

        try {
            length = Double.parseDouble(lengthEdit.getText().toString());
        } catch (Exception e) {
            showError(getString(R.string.promised_payment_invalid_length));
            return;
        }

        try {
            if (!lengthInHours) {
                // Locale.US fixes '.' as the separator; amount 150 and length 3 become
                // "$PROMISEDPAYMENT;150.00;3.0000".
                service.sendRaw(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f", amount, length));
            } else {
                // Hours are converted to days, and the original hours are appended: 36 h is sent
                // as "$PROMISEDPAYMENT;150.00;1.5000;36.00".
                double lengthDays = length / 24.f;
                service.sendRaw(String.format(Locale.US, "$PROMISEDPAYMENT;%.2f;%.4f;%.2f", amount, lengthDays, length));
            }
            // The form is disabled only when sendRaw did not throw; onPaymentsUpdated or
            // onPaymentFailed enables it again.
            setFormEnabled(false);
        } catch (RemoteException e) {
            showError(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
        }

    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A main-looper Handler lets callbacks arriving on Binder threads update views.
        mainHandler = new Handler(requireContext().getMainLooper());

        // Создание коллбека для регистрации баланса до onServiceConnected
        createServiceCallback();

        toast = Toast.makeText(requireContext(), "", Toast.LENGTH_LONG);
        // The toast is shown in the middle of the screen rather than at its default position.
        toast.setGravity(Gravity.CENTER, 0, 0);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_promised_payment, container, false);
        submitButton = rootView.findViewById(R.id.requestPromisedPaymentButton);
        amountEdit = rootView.findViewById(R.id.amountEditText);
        lengthEdit = rootView.findViewById(R.id.lengthEditText);

        submitButton.setOnClickListener(this);

        // A new view starts disabled unless onPaymentInfo has already arrived.
        setFormEnabled(enabled);
        return rootView;
    }

    @Override
    protected void onServiceConnected() {

        super.onServiceConnected();
        try {
            // This relies on serviceCallback, which onCreate created before super.onCreate.
            service.registerPromisedPaymentsListener(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
            showError(String.format(getString(R.string.promised_payment_error), e.getLocalizedMessage()));
        }

    }

    @Override
    protected void onServiceDisconnected() {

        super.onServiceDisconnected();

        // The form is disabled first, so it cannot be submitted while unbound; unregistering is
        // skipped if service is already null.
        setFormEnabled(false);

        if (service == null) {
            return;
        }

        try {
            service.unregisterPromisedPaymentsListener(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    public void createServiceCallback() {
        serviceCallback = new PromisedPaymentsCallback.Stub() {
            @Override
            public void onPaymentInfo(double amountMax, double lengthMax, boolean lengthInHours, boolean commissionEnabled, double commissionValue, boolean commissionPercent, boolean commissionPerDay) {
                AppLog.logInfo("PromisedPaymentFragment", "onPromisedPaymentEnabled");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The lengthInHours parameter has the same name as the field, which is
                            // why the field is assigned through PromisedPaymentFragment.this.
                            PromisedPaymentFragment.this.lengthInHours = lengthInHours;
                            PromisedPaymentFragment.this.setFormEnabled(true);
                            TextView lengthTextView = rootView.findViewById(R.id.lengthTextView);
                            if (lengthInHours) {
                                lengthTextView.setText(R.string.promised_payment_length_hours);
                            } else {
                                lengthTextView.setText(R.string.promised_payment_length);
                            }
                            TextView amountMaxTextView = rootView.findViewById(R.id.amountMaxTextView);
                            amountMaxTextView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_amountMax), amountMax));
                            // The maximum is prefilled in "%.2f" with Locale.ENGLISH, so 500
                            // becomes "500.00", which parseDouble in onClick accepts unchanged.
                            amountEdit.setText(String.format(Locale.ENGLISH, "%.2f", amountMax));
                            TextView lengthMaxTextView = rootView.findViewById(R.id.lengthMaxTextView);
                            lengthMaxTextView.setText(String.format(Locale.ENGLISH, getString(R.string.promised_payment_lengthMax), lengthMax));
                            lengthEdit.setText(String.format(Locale.ENGLISH, "%.2f", lengthMax));
                            if (commissionEnabled) {
                                // For example, value 5 with percent and per-day set formats with
                                // 5.0, "%" and the per-day text; without percent, the second
                                // argument is "".
                                PromisedPaymentFragment.this.showError(String.format(getString(R.string.promised_payment_commission_amount), commissionValue, commissionPercent ? "%" : "", commissionPerDay ? getString(R.string.promised_payment_commission_per_day) : ""));
                            } else {
                                PromisedPaymentFragment.this.showError("");
                            }

                        } catch (IllegalStateException e) {
                            // getString throws IllegalStateException once the fragment is
                            // detached, for example when the info arrives after the user has left
                            // the screen; the update is then dropped.
                            return;
                        }
                    }
                });
            }

            @Override
            public void onPaymentsUpdated() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PromisedPaymentFragment.this.setFormEnabled(true);
                        PromisedPaymentFragment.this.showToast(getString(R.string.promised_payment_success));
                        // On success, the fragment closes itself by popping the back stack.
                        PromisedPaymentFragment.this.navController.popBackStack();
                    }
                });
            }

            @Override
            public void onPaymentFailed(String reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PromisedPaymentFragment.this.setFormEnabled(true);
                        // The service's reason appears in the error line, and the form is enabled
                        // again so the user can retry.
                        PromisedPaymentFragment.this.showError(reason);
                    }
                });
            }

            @Override
            public void onPaymentMessage(String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A message keeps the form locked; only onPaymentInfo, onPaymentsUpdated
                        // or onPaymentFailed enable it again.
                        PromisedPaymentFragment.this.setFormEnabled(false);
                        PromisedPaymentFragment.this.showError(message);
                    }
                });
            }
        };

    }


}
