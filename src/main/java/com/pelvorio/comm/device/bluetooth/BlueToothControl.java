/*
 * Static helpers over BluetoothAdapter and BluetoothManager query adapter, bond and profile state,
 * and drive scanning, pairing, unbonding and profile connects. Each event-driven flow registers a
 * BroadcastReceiver before it starts the platform operation, so that early events are not lost.
 * The receiver unregisters itself on a final event, or the caller removes it at once when the
 * start call fails. Profile connects go through reflection on profile proxies, and SPP connects
 * are handed to Connector. Subclasses carry a connection status and can show toast text.
 */
package com.pelvorio.comm.device.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.ISelector;
import com.pelvorio.comm.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract base whose static methods need no instance; only connection_satus and TextOut belong to
 * instances.
 */
public abstract class BlueToothControl implements IBlueToothDelegate {
    /**
     * Pairing callbacks: onPairing is called while bonding is in progress, and onResult is called
     * with one of the four codes below. In the shown receivers, NOT_FOUND and EXCEPTED are passed
     * a null device.
     */
    public interface IDevicePairListener{
        public final static int FOUND_PAIR_RESULT_NOT_FOUND =1;
        public final static int FOUND_PAIR_RESULT_PAIR_OK = 2;
        public final static int FOUND_PAIR_RESULT_PAIR_FAILED = 3;
        public final static int FOUND_PAIR_RESULT_EXCEPTED = 4;
        public  void onPairing(BluetoothDevice device);
        public  void onResult(int result, BluetoothDevice device);

    }

    public interface IScanResult{
        public  boolean onFound(BluetoothDevice device);
        public void onComplete(BluetoothDevice device);
        public void onFailed(String reason);
    }

    public interface IDiscoveryListener {

        void onDiscoveryStarted();

        void onDiscoveryComplete();
    }

    public interface IDeviceFounder extends IDiscoveryListener{
        void onFound(BluetoothDevice device);
        void onTimeout();
    }
    /**
     * getPairPin is used twice by findAndPair: a non-null value when a device is found picks that
     * device to bond, and the value is passed to setPin when that device later asks for pairing.
     */
    public interface IDeviceFindPairListener extends IDiscoveryListener, IDevicePairListener {
        String getPairPin(BluetoothDevice device);
    }
    /**
     * Connection states a subclass can move through; instances start at IDLE.
     */
    public enum CONNECTION_SATUS{
        IDLE,
        CONNECTING,
        CONNECTED,
        INTERRUPT,
        TIMEOUT
    };

    protected CONNECTION_SATUS connection_satus = CONNECTION_SATUS.IDLE;

    /**
     * Same value as the literal profile check in startConnectHandsetOrA2dp.
     */
    public static final int PROFILE_INPUT_DEVICE = 4; //BluetoothProfile.

    //////////////////////////////
    //自己增加的接口
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static List<BluetoothDevice> selectConnectedDevices(Context context, int profile/*BluetoothProfile 的值*/){
        // Needs API 18 for BluetoothManager; the returned list is the one getConnectedDevices
        // gave, and the loop does not filter it.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        final List<BluetoothDevice> devices = manager.getConnectedDevices(profile);
        for (BluetoothDevice device : devices){
            manager.getConnectionState(device, profile);
        }

        return devices;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static int getDeviceConnectionState(Context context, BluetoothDevice device, int profile){
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns -1 when the service is missing, which cannot be confused with the STATE_* values
        // from 0 to 3.
        if(manager==null) return -1;
        return manager.getConnectionState(device, profile);
    }


    //启动(enable)蓝牙适配器
    public static boolean openBluetoothAdapter(){
        // Reports success only when Api.shell returns 0.
        return Api.shell("service call bluetooth_manager 6")==0;
    }

    //关闭(disable)蓝牙适配器
    public static boolean closeBluetoothAdapter(){
        // Reports success only when Api.shell returns 0.
        return Api.shell("service call bluetooth_manager 8")==0;
    }

    //是否可连接、可被发现
    public static boolean isConnectableAndDiscoverable(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null) return false;
        // A scan mode that is connectable but not discoverable gives false.
        return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    //以activity为父，启动device discoverable
    public static boolean setDiscoverable(int duration, Activity activity){
        // Uses startActivity and not startActivityForResult, so the user's answer is never
        // collected; the method always returns true.
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        activity.startActivity(discoverableIntent);
        return true;
    }

    //设备是否已经配对（pairing）
    public static boolean isDeviceBonded(BluetoothDevice device){
        // BOND_BONDING counts as not bonded.
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    //蓝牙适配器启用了吗？
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null) return false;
        return adapter.isEnabled();
    }

    //启用或停用蓝牙适配器
    public static boolean enableBluetoothAdapter(boolean enable){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null) return false;
        if (enable) {
            // Already in the requested state: returns true without calling the adapter.
            if (adapter.isEnabled()) return true;
            // The result of enable or disable only says whether the change was started, not that
            // it has finished.
            return adapter.enable();
        }else{
            if (!adapter.isEnabled()) return true;
            return adapter.disable();
        }
    }

    //已配对设备中，选出 selector 匹配的；selector 为 null 时全部返回
    public static ArrayList<BluetoothDevice> selectBondedDevices(final ISelector<BluetoothDevice> selector){
        // Callers must tell the two empty results apart: null means there is no adapter, while an
        // empty list means nothing matched.
        ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null) return null;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice d : devices){
            if(null != selector && !selector.isMatch(d)) continue;
            list.add(d);
        }
        return list;
    }

    //设备是否已经配对（pairing）
    public static boolean isDeviceBonded(String address){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null) return false;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices){
            // Exact, case-sensitive match on the address string.
            if(device.getAddress().equals(address)) return true;
        }//for
        return false;
    }




    //取消配对
    public static boolean unbondDevice(final BluetoothDevice device, final IOK ok){
        // The receiver is registered before removeBond so the bond-state change cannot slip past.
        // The first event for this device, matched by name (null-tolerant) and address,
        // unregisters it, but ok is called only if that event shows BOND_NONE.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String it = intent.getAction();
                if(it.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(TextUtils.equals(dev.getName(), device.getName()) && dev.getAddress().equals(device.getAddress())){
                        if(dev.getBondState()==BluetoothDevice.BOND_NONE) ok.onOK();
                        NetApp.theOne.unregisterReceiver(this);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        NetApp.theOne.registerReceiver(receiver, filter);

        // If removal fails at once, the receiver is removed here and ok is never called.
        if (!BluetoothConnectActivityReceiver.unpair(device)){
            NetApp.theOne.unregisterReceiver(receiver);
            return false;
        }
        return true;
    }

    //取消配对
    public static boolean unbond(final String deviceName, final IOK iok){
        // The selector keeps only devices whose name equals deviceName, and the first one found is
        // unbonded. This returns false when there is no adapter or no match.
        ArrayList<BluetoothDevice> devices = selectBondedDevices(new ISelector<BluetoothDevice>() {
            @Override
            public boolean isMatch(BluetoothDevice d) {
                return deviceName.equals(d.getName());
            }
        });
        if(devices == null) return false;
        for(BluetoothDevice d : devices){
            if(d.getName().equals(deviceName)){
                return unbondDevice(d, iok);
            }//if
        }
        return false;
    }




    /////////////////////////////////////////////////////////////////////////////
    public static boolean stopScan(Context context){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        // A powered-off adapter gives false; otherwise cancelDiscovery is called and true is
        // returned whatever it does.
        if (adapter.getState() == BluetoothAdapter.STATE_OFF){
            return false;
        }
        adapter.cancelDiscovery();
        return true;
    }

    //启动自由发现
    public static BroadcastReceiver startScanDevice(final Context context, final BroadcastReceiver broadcastReceiver, boolean monitorPair){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, the user is asked to enable it and null is returned without
        // registering the receiver.
        if (adapter.getState() == BluetoothAdapter.STATE_OFF){
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return null;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Pairing flows such as findAndPair need bond, pairing-request and adapter-state events on
        // the same receiver as the scan.
        if(monitorPair) {
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        // Registered before startDiscovery so DISCOVERY_STARTED is delivered. The returned
        // receiver stays registered until it or the caller unregisters it.
        context.registerReceiver(broadcastReceiver, filter);
        adapter.startDiscovery();

        return broadcastReceiver;
    }

    /**
     * Only the three scan actions are registered here (monitorPair false), and the receiver
     * removes itself on DISCOVERY_FINISHED.
     */
    public static BroadcastReceiver startScanDevice(final Context ctx, final IDeviceFounder founder){
        return startScanDevice(ctx, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
                    founder.onDiscoveryStarted();
                } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    founder.onFound(device );
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    founder.onDiscoveryComplete();
                    ctx.unregisterReceiver(this);
                }
            }
        }, false);
    }


    //配对
    public static boolean startPair(final Context ctx, final BluetoothDevice device, final String pin, final IDevicePairListener listener){
        // Bond events map to results: BONDED gives PAIR_OK and BOND_NONE gives PAIR_FAILED, and
        // both unregister. BONDING only calls onPairing and keeps listening.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(d.getBondState()==BluetoothDevice.BOND_BONDED){
                        listener.onResult(IDevicePairListener.FOUND_PAIR_RESULT_PAIR_OK, d);
                        ctx.unregisterReceiver(this);
                    }else if(d.getBondState()==BluetoothDevice.BOND_BONDING){
                        listener.onPairing(d);
                    } else if(d.getBondState()==BluetoothDevice.BOND_NONE) {
                        listener.onResult(IDevicePairListener.FOUND_PAIR_RESULT_PAIR_FAILED, d);
                        ctx.unregisterReceiver(this);
                    }
                } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Pairing requests for any device other than the one being paired are ignored.
                    if (d == null || device == null || !device.getAddress().equals(d.getAddress())) return;
                    try {
                        if(!Api.isNullOrEmpty(pin)) { //有PIN则自动填写
                            // PAIRING_REQUEST is an ordered broadcast, so aborting it keeps
                            // lower-priority receivers, such as the system dialog, from handling
                            // it after the PIN is set here.
                            this.abortBroadcast();//截断广播
                            if (!ClsUtils.setPin(d, pin)) return;//设置PIN码pin
                        }else { //无PIN则直接确认配对
                            // With no PIN, pairing is confirmed directly on API 19 and up. On
                            // older versions nothing is done and the user must confirm.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                try{
                                    d.setPairingConfirmation(true);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    listener.onResult(IDevicePairListener.FOUND_PAIR_RESULT_EXCEPTED, null);
                    ctx.unregisterReceiver(this);
                }
            }
        };


        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, the user is asked to enable it and false is returned before any
        // receiver is registered.
        if (adapter.getState() == BluetoothAdapter.STATE_OFF){
            ctx.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered before createBond so the first BONDING and BONDED transitions are seen.
        ctx.registerReceiver(receiver, filter);

        try {
            // On failure or an exception, the receiver is removed and false is returned, and the
            // listener gets no callback.
            if (!ClsUtils.createBond(device)) {
                ctx.unregisterReceiver(receiver);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ctx.unregisterReceiver(receiver);
            return false;
        }

        return true;
    }


    /**
     * Scans with pairing events enabled and bonds the first found device for which getPairPin is
     * non-null. For example, if A is found with a null PIN and then B with "1234", A is skipped;
     * for B discovery is cancelled, createBond starts, and the later BONDED event reports PAIR_OK.
     */
    public static BroadcastReceiver findAndPair(final Context ctx, final IDeviceFindPairListener founder){
        return startScanDevice(ctx, new BroadcastReceiver() {
            BluetoothDevice pair_device = null;
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
                    founder.onDiscoveryStarted();
                } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String pin = founder.getPairPin(device);
                    if(null!=pin){
                        // Discovery is cancelled before bonding; the cancel also produces
                        // DISCOVERY_FINISHED, which is why pair_device is recorded.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        try {
                            if (!ClsUtils.createBond(device)) return;
                            // Set only after createBond succeeds; a failed attempt leaves it null,
                            // so scanning results can still end in NOT_FOUND.
                            pair_device = device;
                        } catch (Exception e) {
                            e.printStackTrace(); return;
                        }
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // Once a bond has started, the finish event is ignored and the receiver stays
                    // registered to wait for the bond result.
                    if(null == pair_device) {
                        founder.onResult(IDevicePairListener.FOUND_PAIR_RESULT_NOT_FOUND, null);
                        ctx.unregisterReceiver(this);
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BONDING and any other state besides BOND_NONE are ignored; only BONDED and
                    // BOND_NONE end the flow.
                    if(d.getBondState()==BluetoothDevice.BOND_BONDED){
                        founder.onResult(IDevicePairListener.FOUND_PAIR_RESULT_PAIR_OK, d);
                        ctx.unregisterReceiver(this);
                    }else if(d.getBondState()==BluetoothDevice.BOND_BONDING){
                    } else if(d.getBondState()!=BluetoothDevice.BOND_NONE) {

                    }else{
                        founder.onResult(IDevicePairListener.FOUND_PAIR_RESULT_PAIR_FAILED, d);
                        ctx.unregisterReceiver(this);
                    }
                }else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        // The PIN is asked for again, this time for the device that sent the
                        // request.
                        if (!ClsUtils.setPin(d, founder.getPairPin(d))) return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    // Any adapter power-state change ends the flow with EXCEPTED and a null
                    // device.
                    founder.onResult(IDevicePairListener.FOUND_PAIR_RESULT_EXCEPTED, null);
                    ctx.unregisterReceiver(this);
                }
            }
        }, true);
    }




    public static boolean isBTConnected(int profile){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if( adapter == null) return false;
        // Checks the adapter-wide state for the profile, not the state of any one device.
        return adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Disconnect path: finds the connected device with addr and calls "disconnect" on it by
     * reflection; when no device matches, it returns true with no callback. Connect path: builds
     * the remote device from addr and calls "connect". True means the call was made, and its
     * result goes to connect_state; false means an exception was thrown and no callback ran.
     */
    public static boolean connectHID(BluetoothProfile profile, boolean doconnect, String addr, IOF connect_state){
        try {
            if(!doconnect) {
                List<BluetoothDevice> devices = profile.getConnectedDevices();
                for (BluetoothDevice d : devices) {
                    if (!d.getAddress().equals(addr)){
                        continue;
                    }
                    Method m = profile.getClass().getMethod(doconnect?"connect":"disconnect", BluetoothDevice.class);
                    if(null==m) {
                        if(null!=connect_state) connect_state.onFailed("disconnect not support");
                    }else{
                        Object r = m.invoke(profile, d);
                        if(null!=connect_state){
                            // The reflected return value decides OK or failure through Api.isTrue.
                            if(Api.isTrue(r)){
                                connect_state.onOK();
                            }else{
                                connect_state.onFailed("disconnect failed");
                            }
                        }
                    }
                    break;
                }//for
                return true;
            }

            Method m = profile.getClass()
                    .getMethod(doconnect?"connect":"disconnect", BluetoothDevice.class);
            if(null==m){
                if(null!=connect_state) connect_state.onFailed(doconnect?"connect not support":"disconnect not support");
            }else {
                BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
                final Object r = m.invoke(profile, d);

                if (Api.isTrue(r)) {
                    if(null!=connect_state) {
                        // Logs the proxy's connection state right after the call. It is logged
                        // only when a callback is given, so a null connect_state means no log.
                        Logger.app_log("connecting %d", profile.getConnectionState(d));
                        connect_state.onOK();
                    }
                }else{
                    if(null!=connect_state) {
                        Logger.app_log("connect failed %d", profile.getConnectionState(d));
                        connect_state.onFailed("connect failed");
                    }
                }//
            }
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * getProfileProxy returns at once, so the work runs later in onServiceConnected. This method
     * always returns true and does not wait for the outcome, which arrives through receiver.
     */
    public static boolean startConnectHandsetOrA2dp(Context ctx,
                                                    final BluetoothDevice device,
                                                    final int profileType,
                                                    final boolean connect_or_disconnect,
                                                    BroadcastReceiver receiver){
        final BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(ctx, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Each profile branch calls "connect" or "disconnect" by reflection, and any
                // exception is only printed.
                if(profile == BluetoothProfile.A2DP){
                    try{
                        String mname = connect_or_disconnect?"connect":"disconnect";
                        Method method = BluetoothA2dp.class.getMethod(mname, BluetoothDevice.class);
                        if(null!=method){
                            method.invoke(proxy, device);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }//BluetoothProfile.A2DP
                else if(profile == BluetoothProfile.HEADSET){
                    try{
                        //BluetoothHeadset has method: connect
                        String mname = connect_or_disconnect?"connect":"disconnect";
                        Method m = BluetoothHeadset.class.getMethod(mname, BluetoothDevice.class);
                        if(null!=m){
                            m.invoke(proxy, device);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }//BluetoothProfile.HEADSET
                else if(profile == 4){
                    try{
                        Method m = proxy.getClass().getMethod(connect_or_disconnect?"connect":"disconnect", BluetoothDevice.class);
                        if(null!=m){
                            m.invoke(proxy, device);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The proxy is closed after the single call, whichever branch ran, so each request
                // opens a new proxy.
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int i) {

            }
        }, profileType);


        IntentFilter mFilter = new IntentFilter();
        // Only HEADSET and A2DP add a connection-state action; for any other profile type the
        // receiver is registered with an empty filter. Registration is on NetApp.theOne, which the
        // caller must later unregister from.
        if( profileType == BluetoothProfile.HEADSET){
            mFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }else if(profileType == BluetoothProfile.A2DP){
            mFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        }
        NetApp.theOne.registerReceiver(receiver, mFilter);
        return true;
    }


    ////////////
    protected boolean TextOut(String text){
        // Returns false without showing anything when the application instance is not set.
        if(null==NetApp.theOne) return false;
        Toast.makeText(NetApp.theOne, text, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Runs Connector.connect on a new thread and returns true at once, so the result only reaches
     * the caller through delegate.
     */
    public static boolean startConnect(final BluetoothDevice device, final boolean insecure, final IBluetoothConnectionDelegate delegate){
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Connector() {

                }.connect(device, insecure, delegate);
            }
        }).start();

        return true;
    }

    //SPP connect
    public static boolean startConnectToSPPDevice(Context context, BluetoothDevice device, boolean insecure, IBluetoothConnectionDelegate delegate){
        if(null==device) return false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, the user is asked to enable it and false is returned without
        // trying to connect.
        if (adapter.getState() == BluetoothAdapter.STATE_OFF){
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return false;
        }
        // Returns true once the work is handed to Connector.startConnect, and delegate receives
        // the rest.
        new Connector().startConnect(context, device, insecure, delegate);

        return true;
    }

}//class
