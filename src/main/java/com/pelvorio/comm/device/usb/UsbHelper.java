/*
 * Static helpers for USB devices attached to an Android host. One turns a device's identity and
 * interface details into a multi-line string, and one picks the connected devices by interface
 * class and, optionally, by granted permission. The third registers a broadcast receiver that runs
 * a callback when a matching device is detached. The methods share no state. The receiver from the
 * detach listener stays registered on the given context until the caller unregisters it.
 */
package com.pelvorio.comm.device.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.pelvorio.comm.utils.IOK;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UsbHelper {

    /**
     * Builds lines for name, class and protocol first. Then come per-interface lines numbered from
     * 1, and after those the manufacturer, the serial and, on API 23 and up, the version. The
     * interface, manufacturer and serial lines are added only on API 21 and up. Lines are joined
     * with "\n" and there is no trailing newline.
     */
    public static String getUsbDeviceInfo(UsbDevice device) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("deviceName:[%s]", device.getDeviceName())).append("\n");
        sb.append(String.format("deviceClass:[%s]", device.getDeviceClass())).append("\n");
        sb.append(String.format("deviceProtocol:[%s]", device.getDeviceProtocol()));

        final int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            final int ord = i + 1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append("\n");
                sb.append(String.format("interfaceName%d:[%s]", ord, usbInterface.getName()));
                sb.append("\n");
                sb.append(String.format("interfaceClass%d:[%d]", ord, usbInterface.getInterfaceClass()));
                sb.append("\n");
                sb.append(String.format("interfaceProtocol%d:[%d]", ord, usbInterface.getInterfaceProtocol()));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append("\n");
            sb.append(String.format("manufacturerName:[%s]", device.getManufacturerName()));
            sb.append("\n");
            sb.append(String.format("serialNumber:[%s]", device.getSerialNumber()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sb.append("\n");
                sb.append(String.format("version:[%s]", device.getVersion()));
            }
        }

        return sb.toString();
    }

    /**
     * A usbInterfaceClass of 0 matches every interface. A device is added once for each interface
     * that matches, but the HashSet keeps it only once. For example, a device with two interfaces
     * of class 7 is added twice and stored once. The result is empty when nothing matches or no
     * permission is held.
     */
    public static Set<UsbDevice> selectUSBDevices(Context context, int usbInterfaceClass, boolean requirePermitted) {
        Set<UsbDevice> devices = new HashSet<>();
        //查找连接上的USB设备
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        for (String key : usbDeviceList.keySet()) {
            final UsbDevice device = usbDeviceList.get(key);

            final int interfaceCount = device.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface intf = device.getInterface(i);
                if (usbInterfaceClass != 0 && intf.getInterfaceClass() != usbInterfaceClass) {
                    continue; // 忽略接口类型不符的设备
                }

                if (requirePermitted) {
                    boolean hasPermitted = usbManager.hasPermission(device);
                    if (!hasPermitted) {
                        continue;
                    }
                }

                // 选择的类型正确        接口项正确           权限允许
                devices.add(device);
            }
        }

        return devices;
    }

    /**
     * A detach is matched only by comparing the class of interface 0 on the broadcast device with
     * interface 0 of theDevice. Any detached device whose first interface has that class therefore
     * runs ok, and theDevice must have at least one interface. The caller keeps the returned
     * receiver to pass to unregisterReceiver.
     */
    public static BroadcastReceiver listenUSBDeviceDetach(Context context, final UsbDevice theDevice, IOK ok) {
        final IOK onOK = ok;
        final IntentFilter mIntentFilter = new IntentFilter();
        final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Devices with no interfaces are skipped before getInterface(0) can be read.
                if (dev.getInterfaceCount() < 1) {
                    return;
                }

                if (dev.getInterface(0).getInterfaceClass() != theDevice.getInterface(0).getInterfaceClass()) {
                    return;
                }

                // 不用判断后续的信息了
                String action = intent.getAction();
                if (!action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        onOK.onOK();
                    }
                }
            }
        };
        // 注册USB移除广播
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, mIntentFilter);
        return mUsbReceiver;
    }
}
