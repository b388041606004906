/*
 * Holds process-wide settings as static fields: the chosen device's identity, weight and battery
 * readings, unit, calibration mode, label, allowed addresses and preference key names. The
 * Bluetooth scan callbacks write the device fields, and other code reads them back through these
 * getters. The values live only in memory, and no field is synchronized, so writes from scan
 * callback threads and reads elsewhere are not coordinated.
 */
package com.obtenor.project.loadcell;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

public class LoadCellSettings {
	
	/**
	 * Filled by LoadCellBluetooth's scan callbacks; each new match overwrites the previous device.
	 */
	private static class DeviceInfo {
		
		private static String address;
		private static String name;
		private static BluetoothDevice device;
	}
	
	private static class Measurements {
		
		/**
		 * All three start at zero until a setter is called.
		 */
		protected static float currentWeight;
		protected static float totalWeight;
		protected static double batteryVoltage;
	}
	
	public static class Labels {
		protected static String label;
	}
	
	private static class ReadingUnit {
		/**
		 * -1 until setReadingUnit is called.
		 */
		private static int value = -1;
	}
	
	/**
	 * unit and mode stay null until setUnit and setMode are called.
	 */
	public enum WeightUnit { metric, imperial, pound, tonne, kilogram }
	public enum CalibrationMode { calibrate, specify, voltage }

	public static WeightUnit unit;
	public static CalibrationMode mode;
	
	/**
	 * A scan result whose name contains "UMS201" replaces this with "MINI"; nothing here sets it
	 * back.
	 */
	public static String standardLabel = "STANDARD";
	
	private static String[] allowedAddresses;
	private static String onDemandKey = "BlueTooth_On_Demand";
	private static String totalWeightKey = "Total_Weight_On_Shop";
	/**
	 * Defaults to 0 until setSavedVolume is called.
	 */
	private static int savedVolume = 0; 
	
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
	
	public static float getCurrentWeight() {
		return Measurements.currentWeight;
	}
	
	public static void setCurrentWeight(float value) {
		Measurements.currentWeight = value;
	}
	
	public static void setTotalWeight(float value) {
		Measurements.totalWeight = value;
	}
	
	public static float getTotalWeight() {
		return Measurements.totalWeight;
	}
	
	/**
	 * Adds to the running float total, for example 10.5 + 2.25 gives 12.75; setTotalWeight
	 * overwrites it instead.
	 */
	public static void addToTotalWeight(float value) {
		Measurements.totalWeight += value;
	}
	
	public static void setBatteryVoltage(double value) {
		Measurements.batteryVoltage = value;
	}
	
	public static double getBatteryVoltage() {
		return Measurements.batteryVoltage;
	}
	
	public static void setUnit(WeightUnit unit) {
		LoadCellSettings.unit = unit;
	}
	
	public static WeightUnit getUnit() {
		return LoadCellSettings.unit;
	}
	
	/**
	 * Stores the given array reference; LoadCellBluetooth reads it in its constructor, so it must
	 * be set before that object is built.
	 */
	public static void setAllowedAddresses(String[] addresses)  {
		LoadCellSettings.allowedAddresses = addresses;
	}
	
	public static String[] getAllowedAddresses() {
		return LoadCellSettings.allowedAddresses;
	}
	
	public static void setReadingUnit(int unit) {
		ReadingUnit.value = unit;
	}

	public static String getOnDemandKey() {
		return onDemandKey;
	}
	
	public static String getTotalWeightKey() {
		return totalWeightKey;
	}
	
	public static int getReadingUnit() {
		return ReadingUnit.value;
	}
	
	public static void setSavedVolume(int value) {
		LoadCellSettings.savedVolume = value;
	}
	
	public static int getSavedVolume() {
		return LoadCellSettings.savedVolume;
	}
}
