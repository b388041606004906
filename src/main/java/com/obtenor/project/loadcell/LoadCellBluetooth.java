/*
 * Finds a load cell over Bluetooth, connects to it and passes its framed text readings to a
 * Handler. Scanning uses the LE scanner on Lollipop and later, or the legacy LE scan otherwise. A
 * classic-discovery receiver can also pick a device. A match stores the device's address, name and
 * object in LoadCellSettings and posts message 2 to the handler. Passing a device to connect opens
 * a GATT client. Its callback enables notifications on the ffe1 characteristic and reassembles
 * "<...>" frames from the fragments. Those frames reach the handler as message 1, with the text.
 * The run loop instead polls a socket stream and posts message 2 when it ends. setHandler must
 * come before scanning, or a match is stored but never reported.
 */
package com.obtenor.project.loadcell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LoadCellBluetooth extends Thread {
	
	private static String LOG_TAG = "LoadCell-ClientBT";
	/**
	 * Copied from LoadCellSettings in the constructor, so setAllowedAddresses must be called
	 * before this class is built; the discovery receiver only checks it for being non-empty.
	 */
	private static String[] allowedAddresses;
	private static String selectedName = null;
	/**
	 * Static, so it is shared by every instance; the first matching scan result sets it so that
	 * onScanComplete fires once, and restartScan clears it.
	 */
	private static boolean scanDone = false;
	
	private static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	/**
	 * Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what makes the remote side start
	 * sending notifications.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothLeScanner leScanner;
	private ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;
	/**
	 * Set during service discovery; writeValue targets it and does nothing while it is null.
	 */
	private BluetoothGattCharacteristic activeCharacteristic;
	private Context context = null;
    private Handler handler = null;

	private Process process = null;
	private IntentFilter filter = null;
	private BluetoothSocket socket = null;
	
	InputStream input = null;
	OutputStream output = null;
	
	/**
	 * Once the discovery receiver accepts a device this stays true, which stops the
	 * finished-discovery handler from restarting discovery.
	 */
	private boolean deviceFound = false;

	// GATT Callback
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		// Reassembly state that persists across notifications: -1 before any fragment, 1 after a
		// fragment starting with "<", 2 after one ending with ">".
		int state = -1;
		StringBuilder buffer = new StringBuilder();
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		} 
		
		// On connect it pauses for one second on the callback thread before service discovery; on
		// disconnect it clears gatt, so that connect() can open a new client.
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					gatt.discoverServices();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					// The link is gone: release the client, so that connect() can make a new one.
					gatt.close();
					LoadCellBluetooth.this.gatt = null;
					break;
				default:
					break;
			}
		}
		
		public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status){
			
		}
		
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			List<BluetoothGattService> services = gatt.getServices();
			if(status == BluetoothGatt.GATT_SUCCESS) {
				
				BluetoothGattCharacteristic characteristic = findCharacteristic(services);
				if(characteristic == null)
					return;
				
				if(characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_UUID.toString())) {
					
					activeCharacteristic = characteristic;
					// Enabling notification locally only routes incoming values to this callback;
					// the descriptor write below is still needed for the device to send them.
					if(gatt.setCharacteristicNotification(characteristic, true)) {
						
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
						Log.i(LOG_TAG, "Descriptor:" + (descriptor != null ? descriptor.getCharacteristic() : null));
						
						if(descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
							gatt.writeDescriptor(descriptor);
						}
					}
					return;
				}
				
				int property = characteristic.getProperties();
				if((property | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					if(activeCharacteristic != null) {
						gatt.setCharacteristicNotification(activeCharacteristic, false);
						activeCharacteristic = null;
					}
					gatt.readCharacteristic(characteristic);
				}
				
				if((property | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					activeCharacteristic = characteristic;
					gatt.setCharacteristicNotification(characteristic, true);
					
				}
				
			}
			
		}
		
		// Example: a whole frame "<12.5,kg>" is used as it is; the fragments "<12." then "5,kg>"
		// set state to 1 and buffer the first, then set state to 2, append the second, emit
		// "<12.5,kg>" and clear the buffer.
		public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
			byte[] bytes = characteristic.getValue();
			
			if((bytes != null) && (bytes.length > 0)) {	
				String text = new String(bytes);
				// Removes CRLF pairs and then every space, so "< 12 >\r\n" becomes "<12>" before
				// the frame checks.
				String cleaned = text.replace("\r\n", " ").replace(" ", "");
				
				if((cleaned.trim().startsWith("<") && cleaned.trim().endsWith(">")))
					text = cleaned.trim();
				else {
					
					if(cleaned.trim().startsWith("<"))
						state = 1; // start
					else if(cleaned.trim().endsWith(">"))
						state = 2; // end;
					
					// A start fragment opens the buffer only when it is empty. A middle fragment is
					// appended while state is 1, and any fragment while state is 2.
					if((state == 1 && (buffer.length() == 0 || !cleaned.trim().startsWith("<"))) || state == 2)
						buffer.append(cleaned);
					
					if(state == 2) {
						text = buffer.toString().trim();
						buffer.setLength(0); // reset the buffer
					}
				}
					
				// Notify the handler
				if(isValidMessage(text)) {
					if(handler != null)
						handler.obtainMessage(1, text).sendToTarget();
				}
			}
		}
		
	};

	// Broadcast receiver.
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

		
		// Classic Bluetooth
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Turning the adapter on starts classic discovery, and each finished discovery starts
			// another until a device is accepted.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

				if (state == BluetoothAdapter.STATE_ON) {
					adapter.startDiscovery();
				}

			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				
				if(deviceFound) 
					adapter.cancelDiscovery();
				else 
					adapter.startDiscovery();
				
			} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {

				// Get the device from the intent.
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Accepts only bonded devices whose name starts with "UMS", and only when
				// allowedAddresses is non-empty. No entry is compared with the device's address.
				if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
					if(device.getName() != null && device.getName().startsWith("UMS")) {
						
						if(allowedAddresses != null && allowedAddresses.length > 0) {
										
							LoadCellSettings.setAddress(device.getAddress());
							LoadCellSettings.setDeviceName(device.getName());
							deviceFound = true; // the device was found
							
							adapter.cancelDiscovery();
							onScanComplete(device.getName());
							
							return;
						}				
				
					}
				}
				
			}

		}
	};
	
	/**
	 * Returns the first characteristic, in service order, whose UUID string exactly matches
	 * CHARACTERISTIC_UUID (case-sensitive); null for a null list or no match.
	 */
	private BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> services) {
		
		if(services == null)
			return null;
		
		for(BluetoothGattService service : services) {
			
			for(BluetoothGattCharacteristic chr : service.getCharacteristics()) {
				
				if(chr.getUuid().toString().equals(CHARACTERISTIC_UUID.toString()))
					return chr;
			}
		}
		
		return null;
	}
	
	/**
	 * On Lollipop and later, a null leScanner makes startScan throw NullPointerException, and the
	 * legacy startLeScan is used instead, and the stop path then stops the legacy scan.
	 */
	private void setScanning(boolean enabled) {
		
		if(enabled) {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					leScanner.startScan(scanCallback);
					return;
				} catch (NullPointerException e) {}
			}
			
			adapter.startLeScan(leScanCallback);	
		} else {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner != null) {
				leScanner.stopScan(scanCallback);
			} else {
				adapter.stopLeScan(leScanCallback);	
			}
		}
	}
	
	/**
	 * Example: "<W,10>" and "CMD OK" pass, "10.5" and "<W,10" do not.
	 */
	private boolean isValidMessage(String text) {
		
		if((text.startsWith("<") && text.endsWith(">")) || text.indexOf("CMD") != -1) 
			return true;
		
		return false;
	}
	
	private boolean isReady() {
		
		if(this.ready)
			return true;
		
		return false;
	}

	/**
	 * Re-enables the adapter if it is off, clears scanDone so the next match is reported, then
	 * blocks the calling thread for 5 seconds before scanning; scan errors are only printed.
	 */
	public void restartScan() {
		
		if(adapter != null) {
			if(!adapter.isEnabled())
				adapter.enable();
		}
		
		scanDone = false;
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			setScanning(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If Bluetooth is on, the constructor turns it off and blocks for 5 seconds; restartScan is
	 * what turns it back on. A null adapter leaves leScanner unset, so later scans would fail.
	 */
	public LoadCellBluetooth(Context context) {

		this.context = context;
		filter = new IntentFilter();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = manager.getAdapter();
			leScanner = adapter.getBluetoothLeScanner();
			scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			scanFilters = new ArrayList<ScanFilter>();
		} else 
			adapter = BluetoothAdapter.getDefaultAdapter();
		
		allowedAddresses = LoadCellSettings.getAllowedAddresses();
		if(adapter == null)
			return;

		if(adapter.isEnabled()) {
			adapter.disable();
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
			
	}
	
	/**
	 * Only opens a client while gatt is null; disconnection and close() reset it. autoConnect is
	 * false, so this makes one direct attempt, and scanning is stopped once it starts.
	 */
	public void connect(BluetoothDevice device) {
		
		if(gatt == null) {
			// Connect to your device
			gatt = device.connectGatt(this.context, false, gattCallback);
			
			try {
				setScanning(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Without a handler nothing happens, and scanning keeps running. With one, scanning stops and
     * message 2 is posted with no payload.
     */
    public void onScanComplete(String deviceName) {
    	
    	if(this.handler != null) {
    		try {
    			setScanning(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		handler.obtainMessage(2).sendToTarget();
    	}
    }
	
	/**
	 * Writes through the socket's output stream only while isReady() is false and a socket exists;
	 * IOExceptions are silently dropped.
	 */
	public void send(String data) {
		
		if(this.isReady())
			return;
		
		try {
			if(socket != null) {
				OutputStream out = this.socket.getOutputStream();
				out.write(data.getBytes(), 0, data.length());
			}
		} catch (IOException e) {}
	}
	
	private boolean ready = false;
	
	private RandomAccessFile addrFile = null;
	private final String addrFilePath = "/storage/emulated/0/DongleAddr.txt";
	private long position = 0;
	private final int bufferSize = 1024;
	
	// Additional way to scan
	private ScanCallback scanCallback = new ScanCallback() {
		
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			
			for (ScanResult result : results) {
				
			}
			
		}

		@Override
		public void onScanFailed(int errorCode) {
			
		}

		// A null device name throws NullPointerException, which is caught and printed. Each
		// matching result overwrites the stored device before the scanDone check, so settings hold
		// the latest match, but only the first is reported.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			
			BluetoothDevice device = result.getDevice();
			
			try {
				if(device.getName().indexOf("U40") != -1 || 
						device.getName().indexOf("UMS2") != -1 ||
						device.getName().indexOf("UMS4") != -1 ||
						device.getName().indexOf("UMS3") != -1 ||
						device.getName().indexOf("JDY-18") != -1) {
					
					LoadCellSettings.setAddress(device.getAddress());
					LoadCellSettings.setDeviceName(device.getName());
					LoadCellSettings.setDevice(device);
					
					if(device.getName().indexOf("UMS201") != -1) {
						// The name checks are substring checks, so any name containing "UMS201"
						// also passed the "UMS2" check above.
						LoadCellSettings.standardLabel = "MINI";
					}
					
					// We proceed with the connection only if the scan was not already done ...
					if(!scanDone) {
						scanDone = true;
						onScanComplete(device.getName());
						return;
					}
					
							
				} else {
					try {
						setScanning(true);	
					} catch (Exception e) {
						e.printStackTrace();
					}
					return; // we exit here
				}
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			}		
			
		}
		
	};
	
	/**
	 * Unlike the Lollipop callback, it accepts any device with no name filter. The Runnable is run
	 * at once on the callback thread, not posted.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			Runnable newRun = new Runnable() {
				
				@Override
				public void run() {
					LoadCellSettings.setAddress(device.getAddress());
					LoadCellSettings.setDeviceName(device.getName());
					LoadCellSettings.setDevice(device);
					
					if(scanDone)
						return;
					
					scanDone = true;
					onScanComplete(device.getName());
				}
			};
			newRun.run();
		
		}
	};
	
	/**
	 * Volatile because close() sets it from another thread while run() polls it.
	 */
	private volatile boolean stopped = false;
	
	private int attempts = 0;
	
	public boolean isClosed() {
		return this.stopped;
	}
	
	/**
	 * The socket teardown, and the setting of stopped, run only when socket, input and output are
	 * all non-null. Clearing leScanner afterwards makes a later setScanning(true) fall back to the
	 * legacy LE scan.
	 */
	public void close() {
		
		if(socket == null || input == null || output == null) {
			
		} else {
			this.stopped = true;

			try {
				input.close();
				output.close();

				input = null;
				output = null;

				if(this.socket != null) {
					this.socket.close();
					this.socket = null;
				}

			} catch (IOException e) {
				input = null;
				output = null;
				this.socket = null;
			}

		}
		
		if(this.gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
			
			try {
				setScanning(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			leScanner = null;
		}
	}
	
	/**
	 * Sends the string's bytes in the platform default charset; it does nothing until discovery
	 * has set activeCharacteristic.
	 */
	public void writeValue(String data) {
		
		if(gatt != null && activeCharacteristic != null) {
			activeCharacteristic.setValue(data.getBytes());
			gatt.writeCharacteristic(activeCharacteristic);
		}
			
	}
	
	@Override
	public void run() {
		
		byte[] buffer = new byte[2048];
		
		while(!stopped) {
			
			try {
				// Polls every 100 ms rather than blocking in read, so the stopped flag is
				// rechecked between reads.
				if(input.available() > 0) {
					
					int bytes = input.read(buffer);
					if(bytes <= 0) 
						continue;
					
					// The whole 2048-byte buffer is decoded, and trim() strips the zero bytes left
					// by the reset below. Without that reset, reading "AB" after "ABCDEF" would
					// yield "ABCDEF".
					String raw = new String(buffer).trim();
					String[] lines = raw.split("\r\n");
					for(String data : lines) {
						
						Log.i(LOG_TAG, "Handle Data:" + data);
						if(data.indexOf("<BT,BT_Ready>") != -1) {
							// send the unlock key
							Log.i(LOG_TAG, "unlock key");
							send("<BT,1234567890AB>");
						}
						
						// Notify the handler
						if(isValidMessage(data.trim())) {
							if(this.handler != null)
								this.handler.obtainMessage(1, data).sendToTarget();
						}
					} // data lines
					
					Arrays.fill(buffer, (byte) 0); // reset
				} else {
					SystemClock.sleep(100);
				}
			} catch (IOException | NullPointerException e) {
				// Lost connection, or close() cleared input on another thread
				stopped = true;
			}
		
		} // main loop
		
		// Message 2 is posted when the loop ends, whether from close() or from a stream error.
		if(this.handler != null) {
			this.handler.obtainMessage(2).sendToTarget();
		}
	}
	
	
}
