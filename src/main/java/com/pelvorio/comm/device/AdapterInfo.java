/*
 * Holds an adapter's kind, device name and address, connection state and scan state as public
 * mutable fields, and turns those states into display labels. The boolean helpers each test a
 * single state, and getStateString joins the connection label with the scan label.
 */
package com.pelvorio.comm.device;

import com.pelvorio.comm.utils.Api;

public class AdapterInfo
{
	public String deviceName = "";
	public String deviceAddress = "";
	public ADAPTER_TYPE adapter_type = ADAPTER_TYPE.NONE;
	public CONNECTION_STATUS connection_state = CONNECTION_STATUS.UNKNOWN;
	public SCAN_STATUS scan_state = SCAN_STATUS.IDLE;

	public boolean isConnected()
	{
		return connection_state == CONNECTION_STATUS.CONNECT_OK;
	}
	public boolean isScanning()
	{
		return scan_state == SCAN_STATUS.SCANNING;
	}

	public boolean isConnecting()
	{
		return connection_state == CONNECTION_STATUS.CONNECTING;
	}

	/**
	 * Appends a comma and the scan label only when that label is non-empty, so an idle scan leaves
	 * just the connection label; e.g. CONNECT_OK while SCANNING gives both labels joined by a
	 * comma.
	 */
	public String getStateString()
	{
		String connState = getConnectionStateString();
		String scanState = getScanningStateString();
		if (!Api.isNullOrEmpty(scanState))
			connState += "," + scanState;

		return connState;
	}

	public String getScanningStateString()
	{
		switch (scan_state)
		{
			// IDLE and any unlisted value give an empty label, which getStateString then omits.
			default:
			case IDLE:
				return "";
			case SCANNING:
				return "搜寻中...";
			case SCAN_OK:
				return "发现";
			case SCAN_STOPPED:
				return "终止";
			case SCAN_FAILED:
				return "失败";
			case SCAN_TIMEOUT:
				return "超时";
		}
	}

	public String getConnectionStateString()
	{
		// With no adapter type this label is returned whatever the connection state is.
		if (adapter_type == ADAPTER_TYPE.NONE)
			return "未安装";

		switch (connection_state)
		{
			case UNKNOWN:
				return "未知";
			case CONNECT_OK:
				return "已连接";
			case CONNECT_FAILED:
				return "连接失败";
			case CONNECT_TIMEOUT:
				return "连接超时";
			case CONNECTING:
				return "连接中...";
			case CLOSED:
				return "连接关闭";
			case INTERRUPT:
				return "连接中断";
			case DISCONNECTING:
				return "断开中...";
			case WAITING_RECONNECT:
				return "等待重连...";
			default:
				return "未知状态";
		}
	}

	public enum ADAPTER_TYPE
	{
		NONE,
		USB,
		HID,
		SPP,
		BLE
	}

	public enum SCAN_STATUS
	{
		IDLE,
		SCANNING,
		SCAN_OK,
		SCAN_STOPPED,
		SCAN_FAILED,
		SCAN_TIMEOUT,
	}

	public enum CONNECTION_STATUS
	{
		UNKNOWN,
		CONNECTING,
		CONNECT_OK,
		DISCONNECTING,
		CONNECT_TIMEOUT,
		CONNECT_FAILED,
		INTERRUPT,
		CLOSED,
		WAITING_RECONNECT,
	}
}
