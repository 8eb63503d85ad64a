/*
 * Callbacks through which barcode scans, keyboard commands, menu requests and payment values reach
 * an activity or fragment.
 */
package com.pelvorio.kuaima.main;

import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.InputerControl;

public interface IRun {
    boolean onBarcodeScanned(InputerControl ctrl, String code);
    boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String counter);
    Object onMenu();
    boolean onPayValue(String money, int pay);

}
