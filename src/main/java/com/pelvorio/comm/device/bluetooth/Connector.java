/*
 * Opens an RFCOMM socket to a remote Bluetooth device and reports the outcome to an
 * IBluetoothConnectionDelegate, either on the caller's thread through connect or on a new thread
 * through startConnect. The address overload turns a MAC string into a BluetoothDevice using the
 * cached default adapter and passes it to the device overload. The device overload creates a
 * secure or insecure socket for the serial-port UUID and connects it. On success the open socket
 * goes to onConnected and is not closed here. On failure onConnectFailed gets a message.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class Connector {
	/**
	 * Parsed into a UUID for each socket; the remote device must advertise a matching service
	 * record or connect fails.
	 */
	public static final String SerialPortServiceClass_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Fetched lazily by connect(String) only when null, but reassigned on every startConnect call.
	 */
	BluetoothAdapter adp = null;
	
	/**
	 * Returns true only when the device overload connects. The failure paths here call the
	 * delegate without a null check, so delegate must be non-null.
	 */
	public boolean connect(String macAddr, boolean isInsecure, IBluetoothConnectionDelegate delegate) 
	{
		try 
		{
			if (null == adp) 
			{
				adp = BluetoothAdapter.getDefaultAdapter();
				if (adp == null)
				{
					delegate.onConnectFailed("无蓝牙模块");
					return false;
				}
			}
			// An invalid MAC makes getRemoteDevice throw, which the catch below reports with the
			// exception text.
			BluetoothDevice device = adp.getRemoteDevice(macAddr);

			if (null == device) {
				delegate.onConnectFailed("设备无效！");
				return false;
			}
			return connect(device, isInsecure, delegate);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			delegate.onConnectFailed("连接失败！"+e.toString());
		}
		return false;
	}
	
	
	public void startConnect(Context context, BluetoothDevice device /*要连接的设备*/, final boolean isInsecure/*是否非安全连接*/, IBluetoothConnectionDelegate delegate/*连接事件的代理*/)
	{
		final String address = device.getAddress();
		
		startConnect(context, address, isInsecure, delegate);
	}
	
	
	public void startConnect(Context context, final String address /*要连接的设备*/, final boolean isInsecure/*是否非安全连接*/, final IBluetoothConnectionDelegate delegate/*连接事件的代理*/)
	{
		adp = BluetoothAdapter.getDefaultAdapter();
		
		// The new thread exists because socket connect blocks; delegate callbacks run on that
		// thread, not the caller's.
		new Thread(new Runnable() {
		    public void run() {
				connect(address, isInsecure, delegate);
		    }
		}).start();
	}
	
	public boolean connect(BluetoothDevice device/*要连接的设备*/, boolean isInsecure/*是否非安全连接*/, IBluetoothConnectionDelegate delegate/*连接事件的代理*/)
	{
		//这个UUID为蓝牙标准,不能更改 
		UUID serviceUUID = UUID.fromString(SerialPortServiceClass_UUID);
		
		BluetoothSocket btsocket = null;
		
		try 
		{
			if(isInsecure)
			{
				btsocket = device.createInsecureRfcommSocketToServiceRecord(serviceUUID);
			}
			else
			{
				btsocket = device.createRfcommSocketToServiceRecord(serviceUUID);
			}
			// Blocks until the link is up or throws IOException.
			btsocket.connect();
		} catch (IOException e1) {
			// A socket that was created but failed to connect is closed before being dropped, so
			// only a connected socket reaches onConnected.
			if (btsocket != null)
			{
				try
				{
					btsocket.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
			btsocket = null;
		}
		
		if (btsocket == null)
		{
			if (null != delegate)
			{
				delegate.onConnectFailed("连接失败！");
			}
		}
		else
		{
			if (null != delegate)
			{
				delegate.onConnected(btsocket);
			}
			return true;
		}
		
		return false;
	}
	
}
