package printing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Страница принтера: адрес (MAC Bluetooth или host[:port] сети), печать чека командами ESC/POS
 */
public class PrinterPageFragment extends Fragment {
    public static final int TYPE_BLUETOOTH = 0;
    public static final int TYPE_NETWORK = 1;

    /**
     * The standard Serial Port Profile UUID for RFCOMM connections.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The raw printing port, used when the network address carries no ":port".
     */
    private static final int NETWORK_PORT = 9100;
    /**
     * Milliseconds, for the TCP connect only; the Bluetooth connect is given no timeout.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    int type;
    int orderId;
    String data;
    SharedPreferences preferences;
    EditText addressEdit;
    TextView statusText;
    Button printButton;
    ListView devicesList;
    final List<String> deviceAddresses = new ArrayList<>();
    ActivityResultLauncher<String> permissionLauncher;
    final Handler handler = new Handler(Looper.getMainLooper());

    public static PrinterPageFragment newInstance(int type, Integer orderId, String data) {
        PrinterPageFragment fragment = new PrinterPageFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        // A missing order id is stored as 0 and shows as 0 in the success message.
        args.putInt("orderId", orderId == null ? 0 : orderId);
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = requireArguments().getInt("type");
        orderId = requireArguments().getInt("orderId");
        data = requireArguments().getString("data");
        preferences = App.getAppPreferences(requireContext());

        if (type == TYPE_BLUETOOTH) {
            // The launcher has to be registered in onCreate, before the fragment starts. It exists
            // only on Bluetooth pages, the only ones that launch it.
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) showBondedDevices();
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_page, container, false);
        addressEdit = view.findViewById(R.id.printerAddress);
        statusText = view.findViewById(R.id.printerStatus);
        printButton = view.findViewById(R.id.printerPrintButton);
        devicesList = view.findViewById(R.id.printerDevices);

        addressEdit.setHint(type == TYPE_BLUETOOTH ? R.string.printer_bluetooth_hint : R.string.printer_network_hint);
        // Each printer type remembers its own last address.
        addressEdit.setText(preferences.getString(preferenceKey(), ""));
        printButton.setOnClickListener(v -> print());

        devicesList.setVisibility(type == TYPE_BLUETOOTH ? View.VISIBLE : View.GONE);
        // deviceAddresses is filled in the same order as the shown names, so a row position
        // indexes it.
        devicesList.setOnItemClickListener((parent, v, position, id) -> addressEdit.setText(deviceAddresses.get(position)));
        if (type == TYPE_BLUETOOTH) {
            // From Android 12, listing bonded devices needs BLUETOOTH_CONNECT at runtime; older
            // versions list them directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                showBondedDevices();
            }
        }
        return view;
    }

    private String preferenceKey() {
        return type == TYPE_BLUETOOTH ? "printer_bluetooth" : "printer_network";
    }

    private void showBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            statusText.setText(R.string.printer_bluetooth_unavailable);
            return;
        }

        List<String> names = new ArrayList<>();
        deviceAddresses.clear();
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                deviceAddresses.add(device.getAddress());
            }
        } catch (SecurityException e) {
            statusText.setText(R.string.printer_bluetooth_unavailable);
        }
        devicesList.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.item_list_string, names));
    }

    private void print() {
        final String address = addressEdit.getText().toString().trim();
        if (address.isEmpty()) {
            statusText.setText(R.string.printer_address_empty);
            return;
        }

        // Saved before printing, so an address that then fails is still remembered.
        preferences.edit().putString(preferenceKey(), address).apply();
        statusText.setText(R.string.printer_printing);
        printButton.setEnabled(false);

        // Socket work runs on a new thread because blocking network I/O on the main thread is not
        // allowed.
        final byte[] receipt = EscPosPrinter.format(data);
        new Thread(() -> {
            String error = null;
            try {
                send(address, receipt);
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                AppLog.logThrowable("PrinterPageFragment", e);
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }

            final String result = error;
            // The result goes back to the main thread for the views; null means success.
            handler.post(() -> onPrinted(result));
        }).start();
    }

    private void send(String address, byte[] receipt) throws IOException {
        if (type == TYPE_BLUETOOTH) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) throw new IOException(getString(R.string.printer_bluetooth_unavailable));
            // try-with-resources closes the socket after the write, on success or failure.
            try (BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)) {
                socket.connect();
                write(socket.getOutputStream(), receipt);
            }
        } else {
            String host = address;
            int port = NETWORK_PORT;
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1));
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                write(socket.getOutputStream(), receipt);
            }
        }
    }

    private static void write(OutputStream out, byte[] receipt) throws IOException {
        out.write(receipt);
        // Flushed before the socket closes so the whole receipt is sent.
        out.flush();
    }

    private void onPrinted(String error) {
        // The thread may finish after the page was left or its view destroyed; then nothing is
        // updated.
        if (statusText == null || !isAdded()) return;
        printButton.setEnabled(true);
        if (error == null) {
            statusText.setText(getString(R.string.printer_done, orderId));
        } else {
            statusText.setText(getString(R.string.printer_error, error));
        }
    }
}
