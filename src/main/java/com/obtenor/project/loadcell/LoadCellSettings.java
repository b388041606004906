package com.obtenor.project.loadcell;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

/**
 * Holds all settings as process-wide statics with no synchronization. Scan callbacks write the
 * device fields from other threads.
 */
public class LoadCellSettings {
	
	private static class DeviceInfo {
		
		private static String address;
		private static String name;
		private static BluetoothDevice device;
	}
	
	private static class Measurements {
		
		protected static float calibration;
		protected static float weight;
		protected static double totalWeight;
	}
	
	public static class Labels {
		protected static String label;
	}
	
	private static class Counter {
		/**
		 * -1 until setCounter is called.
		 */
		private static int value = -1;
	}
	
	public enum WeightUnit { metric, imperial, pound, tonne, kilogram }
	public enum CalibrationMode { calibrate, specify, voltage }

	/**
	 * Both stay null until set.
	 */
	public static WeightUnit unit;
	public static CalibrationMode mode;
	
	/**
	 * Changed to "MINI" by the scan callback for "UMS201" devices.
	 */
	public static String standardLabel = "STANDARD";
	
	private static String[] allowedNames;
	private static String onDemandKey = "BlueTooth_On_Demand";
	private static String totalWeightKey = "Total_Weight_On_Shop";
	/**
	 * Defaults to 0 until setPrecision is called.
	 */
	private static int precision = 0; 
	
	// Shared preferences
	static SharedPreferences preferences;
	
	
	public static void setMode(CalibrationMode mode) {
		LoadCellSettings.mode = mode;
	}
	
	public static CalibrationMode getMode() {
		return LoadCellSettings.mode;
	}
	
	public static void setDevice(BluetoothDevice device) {
		DeviceInfo.device = device;
	}
	
	public static BluetoothDevice getDevice() {
		return DeviceInfo.device;
	}
	
	public static void setAddress(String address) {
		DeviceInfo.address = address;
	}
	
	public static void setDeviceName(String name) {
		DeviceInfo.name = name;
	}
	
	public static String getDeviceName() {
		return DeviceInfo.name;
	}
	
	public static float getCalibration() {
		return Measurements.calibration;
	}
	
	public static void setCalibration(float value) {
		Measurements.calibration = value;
	}
	
	public static void setWeight(float value) {
		Measurements.weight = value;
	}
	
	public static float getWeight() {
		return Measurements.weight;
	}
	
	public static void addWeight(float value) {
		// Accumulates into a float, so repeated small additions can drift.
		Measurements.weight += value;
	}
	
	public static void setTotalWeight(double value) {
		Measurements.totalWeight = value;
	}
	
	public static double getTotalWeight() {
		return Measurements.totalWeight;
	}
	
	public static void setUnit(WeightUnit unit) {
		LoadCellSettings.unit = unit;
	}
	
	public static WeightUnit getUnit() {
		return LoadCellSettings.unit;
	}
	
	public static void setAllowedNames(String[] names)  {
		LoadCellSettings.allowedNames = names;
	}
	
	public static String[] getAllowedNames() {
		return LoadCellSettings.allowedNames;
	}
	
	public static void setCounter(int counter) {
		Counter.value = counter;
	}

	public static String getOnDemandKey() {
		return onDemandKey;
	}
	
	public static String getTotalWeightKey() {
		return totalWeightKey;
	}
	
	public static int getCounter() {
		return Counter.value;
	}
	
	public static void setPrecision(int value) {
		LoadCellSettings.precision = value;
	}
	
	public static int getPrecision() {
		return LoadCellSettings.precision;
	}
}
