/*
 * Imitates the scale over Robolectric's Bluetooth shadows: a main-looper tick each second either
 * advertises to every registered scan callback while no link is open, or sends a frame once
 * notifications are on. Connecting runs accept, which builds the service, swaps in a callback that
 * relays events to the app's callback, and reports the connection 100 ms later. Writes are parsed
 * by answer, which keeps the tare zero and scale factor that later frames apply, and the reply
 * follows 300 ms later unless mute is set.
 */
package scale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE load-cell scale (a device, not rebuilt), on Robolectric's Bluetooth
 * shadows. It advertises under a name, answers connectGatt with service ffe0 / characteristic ffe1
 * and its 2902 descriptor, sends "<n,weight,volts>\r\n" once a second of host time after
 * notifications are enabled, and answers the commands that the app writes.
 */
public class ScaleStandIn {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public float load;
    public float volts = 4.1f;
    /** Reports the weight as nan, as a scale that needs calibration does. */
    public boolean nan;
    /** Sends no frames. */
    public boolean silent;
    /** Answers no command. */
    public boolean mute;
    /** Sends the next frame in two notifications. */
    public boolean split;
    public String received = "";
    public int capacity;
    public float outputMvPerV;

    private float zero;
    private float factor = 1;
    private int sample;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler host = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean notifying;

    public ScaleStandIn(Context context, String name) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        host.postDelayed(this::tick, 1000);
    }

    public void setName(String name) {
        shadowOf(device).setName(name);
    }

    /** Whether the app holds the link open: connected and not yet closed. */
    public boolean linkOpen() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Once a second: advertises while the link is not open, sends a frame while notifying. */
    private void tick() {
        if (!linkOpen()) {
            advertise();
        } else if (notifying && !silent) {
            String weight = nan ? "nan" : String.valueOf((load - zero) * factor);
            String frame = "<" + (++sample) + "," + weight + "," + volts + ">\r\n";
            if (split) {
                split = false;
                send(frame.substring(0, frame.length() / 2));
                frame = frame.substring(frame.length() / 2);
            }
            send(frame);
        }
        host.postDelayed(this::tick, 1000);
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                // Scan results here carry a null scan record and the legacy callback an empty one,
                // so no advertised service UUID or name bytes reach the app. A real device's
                // advertisement delivers those bytes.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Sends a notification with this text on the characteristic. */
    public void send(String text) {
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(text.getBytes());
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Drops the link, as a scale that is switched off or goes out of range does. */
    public void drop() {
        if (gatt != null) {
            notifying = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // The scale's side of the link: it sees the descriptor and the commands that the app writes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // As a phone's stack does: on a later pass, and never once the app closed the client.
                host.post(() -> {
                    if (!shadowOf(g).isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                received = new String(c.getValue());
                String answer = answer(received);
                if (!mute) {
                    host.postDelayed(() -> send(answer + "\r\n"), 300);
                }
            }
        });
        host.postDelayed(() -> shadowOf(gatt).notifyConnection(device.getAddress()), 100);
    }

    /** Carries out one command and gives the scale's answer. */
    private String answer(String command) {
        String[] parts = command.replace("<", "").replace(">", "").trim().split(",");
        try {
            switch (parts[0]) {
                case "TARE":
                    zero = load;
                    return "<CMD,TAREOK>";
                case "SCALE":
                    if (load == zero) {
                        return "<CMD,nodefine>";
                    }
                    factor = Float.parseFloat(parts[1]) / (load - zero);
                    return "<CMD,SetOK>";
                case "LCMAX":
                    capacity = Integer.parseInt(parts[1]);
                    return "<CMD,LCMAXOK>";
                case "LCMVV":
                    outputMvPerV = Float.parseFloat(parts[1]);
                    return "<CMD,LCMVV OK>";
                default:
                    return "<CMD,nodefine>";
            }
        } catch (RuntimeException e) {
            return "<CMD,nodefine>";
        }
    }
}
