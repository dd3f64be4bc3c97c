/*
 * Screen for a completed order. It shows the total fare and lets the user request a fiscal receipt
 * or close the order. Preferences read in onCreate decide whether the receipt button shows,
 * whether a payment method is asked for, and whether a receipt is requested automatically on
 * resume. Receipt requests go to the bound service, which answers through a fiscal callback
 * registered with it. The callback posts each answer to the main thread, where a progress, QR or
 * failure dialog appears. Closing asks the service for another order to show and otherwise returns
 * to the districts screen.
 */
package app.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.orders.BaseOrderFragment;
import app.sound2.CurrencyUtils;
import app.support.AppLog;
import app.support.FiscalDialogUtils;
import app.support.NavOptionsFactory;
import app.support.StringUtils;

import app.orderdetails.OrderDetailsFragment;

import java.util.Objects;

import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatFiscalCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/**
 * The four boolean settings are each true only when the stored string equals "1". callbackListener
 * is created before super.onCreate runs, so any listener registration reached from there passes a
 * non-null stub.
 */
public class CompletedOrderFragment extends BaseOrderFragment {
    OrderDetailsFragment detailsFragment;
    SkatFiscalCallback.Stub callbackListener;
    boolean askPayMethod;
    boolean checkEnabled;
    boolean checkEnabledOnNoncash;
    boolean autoCheck;
    Handler mainHandler;

    /**
     * A positive value from the service is used as the id of the order to open next; for example,
     * 42 opens the order screen with orderId 42. Zero or less, an unbound service or a
     * RemoteException all fall through to the districts screen.
     */
    public void closeOrder() {
        if (isServiceBound()) {
            try {
                int priority = service.closeOrder(order.getId());

                if (priority > 0) {
                    AppLog.logDebug("CompletedViewFragment", "Show order #" + priority);

                    Bundle bundle = new Bundle();
                    bundle.putInt("orderId", priority);

                    navigateWithOptions(R.id.orderFragment, bundle, NavOptionsFactory.fromController(navController));

                    return;
                }
            } catch (RemoteException ignored) {
            }
        }

        // getBackStackEntry throws IllegalArgumentException when the districts destination is not
        // on the back stack. In that case the code navigates to it instead of popping back to it.
        try {
            navController.getBackStackEntry(R.id.districtsFragment);
            navController.popBackStack(R.id.districtsFragment, false);
        } catch (IllegalArgumentException e) {
            navigateTo(R.id.action_orderFragment_to_districtsFragment);
        }
    }

    /**
     * The receipt result arrives later through callbackListener, not as a return value.
     */
    public void requestReceipt() {
        if(!isServiceBound()) return;

        if (!askPayMethod) {
            try {
                // Without the ask setting, the payment type comes from the order: the cash
                // argument is true unless the order is noncash.
                service.requestFiscalCheck(order.getId(), !order.isNoncashPayment());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return;
        }

        final CharSequence[] items = {
                requireContext().getString(R.string.cash),
                requireContext().getString(R.string.credit_card)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(R.string.choice_pay_method);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Checked again here because the service may have been unbound while the dialog
                // was open.
                if(!isServiceBound()) return;

                // Item 0 is cash and passes true; item 1 is credit card and passes false.
                boolean payCash = (item == 0);

                try {
                    service.requestFiscalCheck(order.getId(), payCash);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        Dialog alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void updateViews() {
        super.updateViews();

        // Each view below is looked up by id and may be missing from the layout, hence the null
        // checks.
        if(rootView == null) return;

        TextView priceView = rootView.findViewById(R.id.orderPrice);

        if (priceView != null) {
            priceView.setText(CurrencyUtils.formatPrice(requireContext(), order.getTotalFare(), false));

            // An empty formatted price hides the price view, and its container copies that
            // visibility, so both disappear together.
            priceView.setVisibility(StringUtils.isEmpty(priceView.getText()) ? View.GONE : View.VISIBLE);

            LinearLayout layout = rootView.findViewById(R.id.orderPriceContainer);
            if (layout != null) {
                layout.setVisibility(priceView.getVisibility());
            }
        }

        TextView currencyView = rootView.findViewById(R.id.currencyText);
        if(currencyView != null) {
            currencyView.setText(CurrencyUtils.getCurrency(requireContext()).symbol);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler is bound to the main looper so that fiscal callbacks, which the service
        // delivers off the UI thread, can hand their work back to the UI thread.
        mainHandler = new Handler(requireContext().getMainLooper());

        initCallbackListener();
        super.onCreate(savedInstanceState);

        preferences = App.getDefaultPreferences();

        // A missing key falls back to "0", so every one of these settings is off unless it is
        // explicitly set to "1".
        askPayMethod = Objects.equals(preferences.getString("ask_pay_method", "0"), "1");
        autoCheck = Objects.equals(preferences.getString("auto_check", "0"), "1");
        checkEnabled = Objects.equals(preferences.getString("check_enable", "0"), "1");
        checkEnabledOnNoncash = Objects.equals(preferences.getString("check_enable_on_noncash", "0"), "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            View detailsView = view.findViewById(R.id.completedOrderDetails);

            if (detailsView != null) {
                // A details child already kept under this tag is reused. A new one with style 1 is
                // created only when none exists, so recreation does not stack duplicates.
                detailsFragment = (OrderDetailsFragment) getChildFragmentManager()
                        .findFragmentByTag("OrderDetailsFragment-completed");

                if (detailsFragment == null) {
                    detailsFragment = OrderDetailsFragment
                            .create(order, 1);
                }

                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();

                transaction.replace(R.id.completedOrderDetails, detailsFragment, "OrderDetailsFragment-completed");
                transaction.commit();
            }

            // Hidden only when printing is off and no check can be registered for this order
            boolean printingEnabled = !(!preferences.getBoolean("enable_printing", true) &&
                    (!checkEnabled || order.getId() <= 0 || (order.isNoncashPayment() && !checkEnabledOnNoncash)));

            // Example: printing disabled, checks enabled and a noncash order with
            // check_enable_on_noncash off give false, so the button is hidden. With printing
            // enabled, the button always shows.
            Button recButton = view.findViewById(R.id.receiptButton);

            if (printingEnabled) {
                recButton.setVisibility(View.VISIBLE);
            } else {
                recButton.setVisibility(View.GONE);
            }

            // The click listener is attached even when the button is hidden, so it is ready if the
            // visibility changes.
            recButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestReceipt();
                }
            });

            Button closeButton = view.findViewById(R.id.orderCloseButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOrder();
                }
            });

            // The price text view also works as a tap target that runs onPriceClick.
            TextView commentButton = view.findViewById(R.id.orderPrice);

            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPriceClick();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With auto_check on, a receipt is requested on every resume. requestReceipt does nothing
        // while the service is unbound.
        if(autoCheck) {
            requestReceipt();
        }
    }

    @Override
    protected void unregisterListener() {
        super.unregisterListener();

        try {
            service.unregisterFiscalListener(callbackListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void registerListener() {
        super.registerListener();

        // Without a service only the base registration happens; a RemoteException is just printed.
        if(service == null) return;

        try {
            service.registerFiscalListener(this.callbackListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_completed;
    }

    /**
     * The service calls the stub's methods, so each one only posts to mainHandler. The private
     * helpers then run on the main thread, where the child fragment manager and toasts are used.
     */
    public void initCallbackListener() {
        this.callbackListener = new SkatFiscalCallback.Stub() {
            // Shows the fiscal dialog with no QR code and the failure reason in the print-data
            // slot, then a long toast. Any exception is logged, and a short update_error toast is
            // shown instead.
            private void showRegisterFailure(int orderId, String extra) {
                try {
                    FiscalDialogUtils.showFiscalDialog(
                            getChildFragmentManager(),
                            orderId, null, extra
                    );

                    Toast.makeText(getContext(),
                            requireContext().getString(R.string.check_register_fail),
                            Toast.LENGTH_LONG).show();
                } catch(Exception ex) {
                    AppLog.logThrowable("CompletedViewFragment", ex);
                    Toast.makeText(requireContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                }
            }

            private void showCheckWithQr(String jsonStr, int orderId, String printCheckData) {
                try {
                    // The payload is either a JSON object with a qrCode field or the raw QR text.
                    // For example, {"qrCode":"abc"} yields abc, while abc passes through
                    // unchanged. A JSON object without qrCode throws and ends in the error toast.
                    String qrCode = jsonStr.startsWith("{") ? new JSONObject(jsonStr).getString("qrCode") : jsonStr;

                    FiscalDialogUtils.showFiscalDialog(
                            getChildFragmentManager(), orderId, qrCode,
                            printCheckData);
                } catch(Exception ex) {
                    AppLog.logThrowable("CompletedViewFragment", ex);
                    Toast.makeText(requireContext(),
                            R.string.update_error, Toast.LENGTH_SHORT).show();
                }
            }

            private void showPrintDialog(int orderId) {
                FiscalDialogUtils.showFiscalProgressDialog(requireContext(),
                        getChildFragmentManager(), orderId);
            }

            @Override
            public void onCheckRegisterFailed(int orderId, String receiptData, String reason) {
                // The failure reason is passed on as the dialog's extra text.
                mainHandler.post(() -> showRegisterFailure(orderId, reason));
            }

            @Override
            public void onPrintRequested(int orderId) {
                mainHandler.post(() -> showPrintDialog(orderId));
            }

            @Override
            public void onCheckRegistered(int orderId, String qrCode, String printCheckData) {
                mainHandler.post(() -> showCheckWithQr(qrCode,
                        orderId, printCheckData));
            }
        };
    }
}
