/*
 * Scans for Bluetooth devices, takes the first found one that the subclass accepts in
 * isDeviceAvailable, and hands it to onDiscoveryFinished. startDiscovery shows a progress dialog
 * and schedules doDiscovery. doDiscovery either asks the user to enable Bluetooth or registers
 * mBTReceiver on the Activity and starts the scan. The receiver records the match, cancels the
 * scan, and on the finished broadcast clears connecting. A subclass may then call connect, which
 * opens the socket through Connector with this object as delegate and then unregisters the
 * receiver. The flags, dialog and mContext are shared across these steps.
 */
package com.pelvorio.comm.device.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelvorio.comm.service.MainThread;

import java.util.Set;
import java.util.UUID;

public abstract class DeviceFinder implements IBluetoothConnectionDelegate {

	/**
	 * Passed to Connector as isInsecure by connect.
	 */
	public boolean 				mInsure = false; //是否非安全连接
	/**
	 * Request code for the enable-Bluetooth activity started by doDiscovery; the caller's
	 * onActivityResult sees it.
	 */
	public final static int		REQUEST_ENABLE_BT = 8807;
		
	private boolean				connecting = false; // 是否处于连接状态
	/**
	 * Set by the first accepted device so later ACTION_FOUND broadcasts in the same scan are
	 * ignored.
	 */
	private boolean 			discoveryComplete = false;
	ProgressDialog 				dlgFinding = null;

	BluetoothDevice 			mDeviceToConnect = null;
	/**
	 * Always returns true, even when a search is already running. The real outcome arrives through
	 * onDiscoveryFinished or onDiscoveryFailed.
	 */
	public boolean startDiscovery(final Activity ctx, boolean isInsecure)
	{
		// connecting is cleared when the search finishes or fails, so a later call searches again.
		if (connecting) return true;
		connecting = true; 
		discoveryComplete = false;
		mDeviceToConnect = null;
		mInsure = isInsecure;
		if (ctx != null)
		{
			dlgFinding = new ProgressDialog(ctx);
			dlgFinding.setMessage("设备查找中...");
			dlgFinding.show();
		}
		// 寻找蓝牙设备，android会将查找到的设备以广播形式发出去
		MainThread.run(ctx, new Runnable() {
		    public void run() {
				doDiscovery(ctx);
		    }
		});
		return true;
	}
	
	
	BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) 
			{
				TextOut("搜索设备...");
			} 
			else if (action.equals(BluetoothDevice.ACTION_FOUND)) 
			{
				if (dlgFinding != null)
				{
					dlgFinding.dismiss();
					dlgFinding = null;
				}
				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The first device the subclass accepts wins; others found in the same scan are
				// dropped.
				if (discoveryComplete == false && isDeviceAvailable(device))
				{
					//搜索完成
					discoveryComplete = true;
					// Cancelling ends the scan early, and the adapter still broadcasts
					// ACTION_DISCOVERY_FINISHED, so onDiscoveryFinished is reached with this
					// device.
					mBTAdapter.cancelDiscovery();
					mDeviceToConnect = device;
				}
			} 
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				if (dlgFinding != null)
				{
					dlgFinding.dismiss();
					dlgFinding = null;
				}
				connecting = false;
				// With a match, the receiver stays registered until connect calls closeReceiver.
				// Without one it is removed here, and the subclass gets null.
				if (mDeviceToConnect == null)
					closeReceiver();
				onDiscoveryFinished(mDeviceToConnect);	
			}
			else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
			    BluetoothDevice bluetoothdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    bluetoothdevice.getBondState();
			}
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A scan restarts whenever the adapter reports STATE_ON while this receiver is
				// registered.
				if (mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {
					mBTAdapter.startDiscovery();
				}
			}
		}
	};
	
	
	
	/**
	 * Null on hardware without Bluetooth; doDiscovery then calls onDiscoveryFailed.
	 */
	BluetoothAdapter 			mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The Activity holding the receiver registration; set just before registering and cleared on
	 * unregister.
	 */
	Activity					mContext = null;

	//查找设备是否绑定
    public boolean isDeviceBonded(BluetoothDevice oDevice)
    {
       // A bonded device matches only if both the name (null-safe through TextUtils.equals) and
       // the address are equal.
       Set<BluetoothDevice> aSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
       for (BluetoothDevice aBTDevice: aSet)
       {
           if (aBTDevice == null) break;
           if (TextUtils.equals(aBTDevice.getName(), oDevice.getName())
               &&
               aBTDevice.getAddress().equals(oDevice.getAddress())
              )
           {
        	      return true;
           }
       }
       return false;
   }	
   
   
   
   /**
    * True means only that neither call threw, not that bonding has completed.
    */
   public boolean doBond(BluetoothDevice mDeviceToConnect)
   {
		try {
			ClsUtils.setPin(mDeviceToConnect, getPin(mDeviceToConnect)); // 与设备配对
			ClsUtils.createBond(mDeviceToConnect);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
   }
   
   
   /** 连接某设备 */
   public void connect(BluetoothDevice device)
   {
	   Connector connector = new Connector();
	   
	   getUUID(device);
	   // Blocks the calling thread until the socket connects or fails; the result arrives on this
	   // object's onConnected or onConnectFailed.
	   connector.connect(device, mInsure,this);
	   // The receiver is removed after the connect attempt, whatever its result.
	   closeReceiver();
   }


   /** 查找设备 */
	private boolean doDiscovery(Activity context) {
		
		if (context == null)
		   return false;
		
		if(mBTAdapter==null)
		{
			connecting = false;
			onDiscoveryFailed();
			return false;
		}
		
		// With Bluetooth off, no receiver is registered and the search ends here. The caller must
		// call startDiscovery again after the REQUEST_ENABLE_BT result.
		if (mBTAdapter.getState() == BluetoothAdapter.STATE_OFF) 
		{
			Intent eintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 此处为打开蓝牙
			context.startActivityForResult(eintent, REQUEST_ENABLE_BT);	
			if (dlgFinding != null)
			{
				dlgFinding.dismiss();
				dlgFinding = null;
			}
			connecting = false;
			return false;
		}
		
		mContext = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// Registration comes before startDiscovery so the started broadcast and early ACTION_FOUND
		// broadcasts are not missed.
		context.registerReceiver(mBTReceiver, filter);
		mBTAdapter.startDiscovery();
		return true;
	}

	
	/**
	 * A second call does nothing, because mContext is cleared after unregistering.
	 */
	private void closeReceiver() {
		if (mContext != null) {
			mContext.unregisterReceiver(mBTReceiver);
			mContext = null;
		}
	}

	public abstract boolean isDeviceAvailable(BluetoothDevice btDevice);
	public abstract void onDiscoveryFinished(BluetoothDevice btDevice);
	public abstract void onDiscoveryFailed();
	public abstract UUID getUUID(BluetoothDevice device);
	public abstract String getPin(BluetoothDevice device);
	public abstract void TextOut(String text);
}
