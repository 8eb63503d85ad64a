/*
 * Pairing helpers built on ClsUtils bond, set a PIN, unpair, and wait for a bond to finish. As a
 * receiver, it answers pairing requests with the PIN a subclass supplies.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class BluetoothConnectActivityReceiver extends BroadcastReceiver {
    interface IDevicePairDelegate{

    }

    protected abstract String getPrinterPin(BluetoothDevice d);

    /**
     * Already bonded gives true without a call, and otherwise the result is whether createBond
     * started. The listener is never used here.
     */
    public static boolean startPair(BluetoothDevice device, BlueToothControl.IDevicePairListener listener){
        if(device.getBondState() == BluetoothDevice.BOND_BONDED){
            return true;
        }else {
            try {
                Log.d("mylog", "NOT BOND_BONDED");
                if (!ClsUtils.createBond(device)) return false;
            } catch (Exception ex) {
                Log.d("mylog", "setPiN failed!");
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }



    /**
     * An adapter that is off is asked to enable, without waiting for it to finish.
     */
    public static boolean pair(BluetoothDevice device, String pin){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        if(device.getBondState() != BluetoothDevice.BOND_BONDED){
            try {
                Log.d("mylog", "NOT BOND_BONDED");
                if (!ClsUtils.createBond(device)) return false;
                ClsUtils.setPin(device, pin);
                // Polls six times, and each wait ends after 500 ms unless the monitor is notified,
                // so bonding gets about 3000 ms before false is returned.
                for(int i=0;i<6;i++){
                    synchronized (device){
                        device.wait(500l);
                    }
                    if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                        return true;
                    }
                }
                return false;
            } catch (Exception ex) {
                Log.d("mylog", "setPiN failed!");
                ex.printStackTrace();
                return false;
            }

        }else{
            // Even when already bonded, createBond and setPin are still called, and success
            // requires every call to report true.
            Log.d("mylog", "HAS BOND_BONDED");
            try {
                if (!ClsUtils.createBond(device)) return false;
                if (!ClsUtils.setPin(device, pin)) return false;
                if(!ClsUtils.createBond(device))return false;
            } catch (Exception ex) {
                Log.d("mylog", "setPiN failed!");
                ex.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Any exception from removeBond is printed and turned into false.
     */
    public static boolean unpair(BluetoothDevice d) {
        try {
            return ClsUtils.removeBond(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")){
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i("tag11111","ddd");
            try{
                // The subclass supplies the PIN for the requesting device; if setPin fails,
                // createBond and cancelPairingUserInput are skipped.
                if (!ClsUtils.setPin(d, getPrinterPin(d))) return; //你的配对码
                ClsUtils.createBond(d);
                ClsUtils.cancelPairingUserInput(d);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else if(intent.getAction().equals("android.bluetooth.device.action.ACTION_BOND_STATE_CHANGED")){
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(d == null) return;
            if(d.getBondState()==BluetoothDevice.BOND_BONDED){
                return;
            }
        }
    }

}
