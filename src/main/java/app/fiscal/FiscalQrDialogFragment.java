/*
 * Dialog that shows the fiscal receipt QR code for an order and leads on to the print screen.
 * newInstance packs the order id, QR payload and print data into the arguments bundle. onCreate
 * reads them back and renders the QR bitmap once, which onCreateView then places or hides. The
 * print button dismisses the dialog and navigates to the print screen with the order id and print
 * data.
 */
package app.fiscal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.QrCodeGenerator;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;

public class FiscalQrDialogFragment extends BaseDialogFragment {
    int orderId;
    String qrData;
    String printCheckData;
    Bitmap qrBitmap;

    /**
     * Values go through the arguments bundle rather than constructor fields, so they are still
     * there when the fragment is recreated and onCreate reads them again.
     */
    public static FiscalQrDialogFragment newInstance(int orderId, String qrData,
                                                     String printCheckData) {
        FiscalQrDialogFragment fragment  = new FiscalQrDialogFragment();
        Bundle                 arguments = new Bundle();

        arguments.putInt("orderId", orderId);
        arguments.putString("qrData", qrData);
        arguments.putString("printCheckData", printCheckData);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments every field keeps its default: order id 0, null strings and no bitmap,
        // so the image view is hidden.
        if (arguments == null) {
            return;
        }

        orderId = arguments.getInt("orderId");
        qrData = arguments.getString("qrData");
        printCheckData = arguments.getString("printCheckData");

        // A null payload leaves qrBitmap null, and onCreateView then hides the image view instead
        // of showing an empty one.
        if (qrData != null) {
            qrBitmap = QrCodeGenerator.getInstance(getContext())
                    .setContent(qrData).setScale(2).getBitmap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fiscal_qr_dialog, container, false);
        ImageView imageView = view.findViewById(R.id.qrImageView);

        if(qrBitmap != null) {
            imageView.setImageBitmap(qrBitmap);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The view with id printButton is the one that triggers openPrintScreen.
        TextView closeButton = view.findViewById(R.id.printButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrintScreen();
            }
        });
        return view;
    }

    public void openPrintScreen() {
        dismiss();

        // The print data is passed on under the key "data", not under "printCheckData" as in this
        // fragment's own arguments.
        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderId);
        bundle.putString("data", printCheckData);

        navController.navigate(R.id.action_orderFragment_to_printOrderFragment, bundle);
    }
}
