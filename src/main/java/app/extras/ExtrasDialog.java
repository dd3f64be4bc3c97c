/*
 * Shows the extras list for an order in a dialog and, on confirmation, writes the chosen extras
 * back to the order. The adapter is built in the constructor, attached to the list in onCreate,
 * and reseeded from the order each time show runs, so choices left from a cancelled session are
 * dropped. The OK button stores the selection on the order and then replaces it with the service's
 * merged result. The cancel button only closes the dialog.
 */
package app.extras;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import app.support.AppLog;
import app.support.ThemeUtils;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.OrderExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

public class ExtrasDialog extends AlertDialog {

    private SkatService2 service;
    private Context context;
    public Order order;
    public ExtrasAdapter extrasAdapter;

    /**
     * Stores the service and order as given. Either may be null; the OK handler checks both before
     * use.
     */
    public ExtrasDialog(final Context context,
                        final SkatService2 service,
                        final Order order) {

        super(context);
        this.service = service;
        this.context = context;
        this.order = order;
        extrasAdapter = new ExtrasAdapter(this.context, order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_extras);
        ListView extrasList = (ListView) findViewById(R.id.extras_list);
        extrasList.setAdapter(extrasAdapter);

        final Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                cancel();
            }
        });

        final Button okButton = (Button) findViewById(R.id.ok);
        // The raw selection is set first so the order keeps it if the merge cannot run or throws,
        // and the dialog closes in every case. On success, the service's merged list replaces the
        // raw selection.
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                List<OrderExtra> selectedList = extrasAdapter.getSelectedExtras();
                if (order != null) {
                    order.setExtras(selectedList);
                    if (service != null) {
                        try {
                            order.setExtras(service.mergeOrderExtras(selectedList));
                        } catch (RemoteException e) {
                            // The exception is only printed, and the order is left holding the
                            // adapter's own list.
                            e.printStackTrace();
                        }
                    } else {
                        AppLog.warn("ExtrasDialog", "Extras is not set because skatService is null");
                    }
                } else {
                    AppLog.warn("ExtrasDialog", "Extras is not set because order is null");
                }
                dismiss();
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.debug("ExtrasDialog", "onRestoreInstanceState");
        // Adapter lists are restored only when the saved state carries the ExtrasDialog_shown flag
        // set to true; a missing flag reads as false.
        if (savedInstanceState.getBoolean("ExtrasDialog" + "_" + "shown")) {
            extrasAdapter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, which creates the dialog on its first showing, and resets the
        // selection from the current order.
        extrasAdapter.setOrder(order);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColor(context, R.attr.backColor)));
            // Clearing these two flags makes the window focusable and lets it work with the input
            // method; the soft input mode then asks for the keyboard to be shown.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
