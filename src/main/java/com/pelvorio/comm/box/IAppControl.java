/*
 * Declares the app-level commands a box controller must provide: reboot, apk and rom upgrades,
 * start, stop and clear, check-in, check-out and log viewing. Each takes an IOKFAILED callback and
 * an Android Context, and all but viewLog return a boolean.
 */
package com.pelvorio.comm.box;

import android.content.Context;

import com.pelvorio.comm.utils.IOKFAILED;

public interface IAppControl {
    public boolean reboot(IOKFAILED callback , Context context);
    public boolean startUpgradeApk(int app_key,String url, IOKFAILED callback , Context context);
    public boolean startUpgradeRom(IOKFAILED callback , Context context);
    public boolean startApp(IOKFAILED callback , Context context);
    public boolean stopApp(IOKFAILED callback , Context context);
    public boolean clearApp(IOKFAILED callback,Context context);
    public boolean startCheckInData(IOKFAILED callback , Context context);
    public boolean startCheckInApp(IOKFAILED callback , Context context);
    public boolean startCheckOut(IOKFAILED callback , Context context);
    public void viewLog(IOKFAILED callback , Context context);
}
