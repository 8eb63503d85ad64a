package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bonding and pairing calls on BluetoothDevice, made by reflection because several of them are
 * hidden. Each returns the device's own result. A method missing on this platform, or a null pin,
 * throws.
 */
public class ClsUtils {
    private static boolean call(BluetoothDevice device, String name) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod(name).invoke(device);
    }

    public static boolean createBond(BluetoothDevice device) throws Exception {
        return call(device, "createBond");
    }

    public static boolean removeBond(BluetoothDevice device) throws Exception {
        return call(device, "removeBond");
    }

    public static boolean cancelBondProcess(BluetoothDevice device) throws Exception {
        return call(device, "cancelBondProcess");
    }

    public static boolean cancelPairingUserInput(BluetoothDevice device) throws Exception {
        return call(device, "cancelPairingUserInput");
    }

    public static boolean setPin(BluetoothDevice device, String pin) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("setPin", byte[].class).invoke(device, pin.getBytes("UTF-8"));
    }
}
