/*
 * Asks the user to confirm or edit an order's final price, then sends it through the inherited
 * service. The order id and starting price go into the arguments in newInstance and are read back
 * in onCreate. onCreateView prefills the price field, wires Cancel to close the dialog and OK to
 * onClick. onClick closes the dialog and completes the order with the typed price, or calls
 * stopTrip with the order id when the text is not a number.
 */
package orderdialog;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

public class OrderFinishDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    View dialogView;

    int orderId;
    double initialPrice;

    public static OrderFinishDialogFragment newInstance(int orderId, double initialPrice) {
        OrderFinishDialogFragment fragment = new OrderFinishDialogFragment();

        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        args.putDouble("initialPrice", initialPrice);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds the dialog with the tag "OrderFinishDialogFragment" and commits at once.
     */
    public static void show(FragmentManager manager, int orderId, double price) {
        OrderFinishDialogFragment dialog = newInstance(orderId, price);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialog, "OrderFinishDialogFragment");
        transaction.commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, Bundle savedInstanceState){
        dialogView = inflater.inflate(R.layout.fragment_order_finish_dialog, root, false );

        EditText priceEdit = (EditText)dialogView.findViewById(R.id.orderPrice);
        // String.valueOf on a double always shows a decimal part, e.g. 150 becomes "150.0", and
        // this text is parsed back in onClick.
        priceEdit.setText(String.valueOf(initialPrice));

        Button button = (Button)dialogView.findViewById(R.id.cancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        button = (Button)dialogView.findViewById(R.id.okButton);
        button.setOnClickListener(this);

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, orderId and initialPrice keep their defaults of 0 and 0.0.
        Bundle args = this.getArguments();
        if (null == args)
            return;

        orderId = args.getInt("orderId");
        initialPrice = args.getDouble("initialPrice");
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the price is read; dialogView is still held in the field,
        // so the typed text can be read.
        dismiss();

        EditText priceEdit = (EditText)dialogView.findViewById(R.id.orderPrice);

        // Nothing is sent if ensureServiceAvailable returns false; the dialog is already closed by
        // then.
        if (!ensureServiceAvailable())
            return;

        try {
            // The second argument is always false here; text such as "" or "abc" throws
            // NumberFormatException.
            service.completeOrder(Double.parseDouble(priceEdit.getText().toString()), false);
        } catch (NumberFormatException e) {
            // An unparsable price falls back to the call by order id
            try {
                // A RemoteException from stopTrip is logged, not rethrown.
                service.stopTrip(orderId);
            } catch (RemoteException exception) {
                AppLog.logThrowable("OrderFinishDialogFragment", e);
            }
        } catch (RuntimeException e) {
            // NumberFormatException is a RuntimeException, so its catch must come first; Java
            // rejects a subclass catch placed after its superclass. Any other runtime exception is
            // rethrown unchanged.
            throw e;
        } catch(RemoteException e) {
            // A RemoteException from completeOrder is wrapped in an unchecked RuntimeException and
            // rethrown.
            throw new RuntimeException(e);
        } catch(Exception exception) {
            // Catches any remaining checked exception and logs it instead of passing it on.
            AppLog.logThrowable("OrderFinishDialogFragment", exception);
        }
    }
}
