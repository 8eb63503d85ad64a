/*
 * Reads the current Wi-Fi address and gateway and switches the connected network to a static
 * address. The change is written one of three ways, chosen by API level: system settings below 11,
 * reflective edits of the configuration's linkProperties below 21, and the IpAssignment /
 * StaticIpConfiguration methods from 21 on. Inputs and outputs pass through the static Constant
 * holder, so the caller must set IPLast, prefix and dns1 before calling getNetworkInformation.
 * Address integers are in the byte order WifiManager reports, lowest byte first. A separate static
 * method brings eth0 up through root shell commands.
 */
package com.pelvorio.comm.device.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.LinkAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.pelvorio.comm.app.Root;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.reflect.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkConfigUtil {
    Context mContext;
    String TAG = "Static IP";

    public NetworkConfigUtil(Context con) {
        this.mContext = con;
    }

    public void getNetworkInformation() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        /** 获得IP地址 */
        Constant.IP = intToIp(wm.getConnectionInfo().getIpAddress());
        /** 获得网关 */
        Constant.gateway = long2ip(wm.getDhcpInfo().gateway);
        String[] ipIfs = Constant.IP.split("\\.");
        Constant.IP = ipIfs[0] + "." + ipIfs[1] + "." + ipIfs[2] + "." + Constant.IPLast;
        Constant.isConnectSocket = ipIfs[0] + "." + ipIfs[1] + "." + ipIfs[2] + "." + Constant.IPLast;

        String tmp = "0.0.0." + Constant.IPLast;
        String tmp2 = ipIfs[0] + "." + ipIfs[1] + "." + ipIfs[2] + "." + ipIfs[3];
        // The static setting is applied only when the new address differs from both
        // "0.0.0.<IPLast>" and the current address. The first case is the one produced when
        // getIpAddress reports 0, meaning no address yet. The second means the address is already
        // in place. Either way, nothing is rewritten.
        if (!Constant.IP.equals(tmp) && !Constant.IP.equals(tmp2)) {
            setIpWithTfiStaticIp
                    (wm.getConnectionInfo().getNetworkId(), false,
                            Constant.IP, Constant.prefix, Constant.dns1, Constant.gateway);
        }
    }

    /**
     * 将ip的整数形式转换成ip形式
     */
    public static String long2ip(long ip) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
        return sb.toString();
    }

    /**
     * 将ip的整数形式转换成ip形式
     */
    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * Finds the saved configuration whose networkId matches. Returns false when Wi-Fi is off or no
     * configuration matches. On API 11 to 20, an exception falls through to the final false.
     */
    public boolean setIpWithTfiStaticIp(int networkId, boolean isDHCP, String ip, int prefix, String dns, String gateway) {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService("wifi");

        //判断wifi是否开启
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        WifiConfiguration config = null;

        WifiConfiguration mWifiConfig = null;
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null) {
            for (Iterator iterator = wifiConfigList.iterator(); iterator.hasNext();) {
                config = (WifiConfiguration)iterator.next();
                if (config.networkId == networkId) {
                    mWifiConfig = config;
                    break;
                }
            }
        }

        if (null == mWifiConfig){
            return false;
        }

        // Below API 11 only system settings are written. The prefix, gateway and dns arguments
        // are not used on this path.
        if (Build.VERSION.SDK_INT < 11) {
            ContentResolver cr = mContext.getContentResolver();
            Settings.System.putInt(cr, Settings.System.WIFI_USE_STATIC_IP, 1);
            Settings.System.putString(cr, Settings.System.WIFI_STATIC_IP, ip);
            return true;
        } else if (Build.VERSION.SDK_INT < 21) {
            try {
                setIpAssignment("STATIC", mWifiConfig);

                setIpAddress(InetAddress.getByName(ip), prefix, mWifiConfig);
                setGateway(InetAddress.getByName(gateway), mWifiConfig);
                setDNS(InetAddress.getByName(dns), mWifiConfig);
                int netid = wifiManager.updateNetwork(mWifiConfig);
                boolean result = (netid != -1);
                if(result){
                    wifiManager.disconnect();
                    wifiManager.saveConfiguration();
                    wifiManager.enableNetwork(mWifiConfig.networkId, true);
                    wifiManager.reconnect();
                    System.out.println("静态ip设置成功！");
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("静态ip设置失败！");
            }

        } else {
            // 获取ip分配方式
            try{
                // The IpAssignment enum class is taken from the current value's runtime class.
                // That lets setIpAssignment be found with a matching parameter type and lets
                // Enum.valueOf resolve "DHCP" or "STATIC".
                Class ipAssignmentClazz = mWifiConfig.getClass().getMethod("getIpAssignment").invoke(mWifiConfig).getClass();
                Object staticIpConfig = mWifiConfig.getClass().getMethod("getStaticIpConfiguration").invoke(mWifiConfig);
                if(isDHCP) {
                    //isDHCP -> DHCP ip
                    mWifiConfig.getClass().getMethod("setIpAssignment", ipAssignmentClazz).invoke(mWifiConfig, Enum.valueOf(ipAssignmentClazz, "DHCP"));

                    // On the DHCP path the existing static settings object is cleared in place. It
                    // is not passed back through setStaticIpConfiguration on this path.
                    if(staticIpConfig != null){
                        staticIpConfig.getClass().getMethod("clear").invoke(staticIpConfig);
                    }

                }else {
                    //STATIC ip
                    mWifiConfig.getClass().getMethod("setIpAssignment", ipAssignmentClazz).invoke(mWifiConfig, Enum.valueOf(ipAssignmentClazz, "STATIC"));
                    // When the configuration has no static settings yet, a new
                    // StaticIpConfiguration is built by reflection so its fields can be filled in.
                    if(staticIpConfig == null){
                        Class clazz = Class.forName("android.net.StaticIpConfiguration");
                        staticIpConfig = clazz.newInstance();
                    }

                    // address
                    Class[] linkAddrTypes = new Class[]{
                            InetAddress.class,
                            int.class
                    };
                    Constructor linkAddrConstruct = LinkAddress.class.getConstructor(linkAddrTypes);
                    LinkAddress linkAddr = (LinkAddress) linkAddrConstruct.newInstance(InetAddress.getByName(ip), prefix);
                    Field ipAddress = staticIpConfig.getClass().getField("ipAddress");
                    ipAddress.set(staticIpConfig, linkAddr);

                    // gateway
                    if(gateway != null)
                    {
                        // A null gateway leaves the gateway field as it was.
                        Field gatewayField = staticIpConfig.getClass().getField("gateway");
                        gatewayField.set(staticIpConfig, InetAddress.getByName(gateway));
                    }

                    // dns
                    if(dns != null)
                    {
                        // The DNS list is emptied and then filled with dns followed by
                        // Constant.dns2, so it always holds two servers in that order.
                        Field mDnsServersField = staticIpConfig.getClass().getField("dnsServers");
                        List<InetAddress> dnsList = (List<InetAddress>) mDnsServersField.get(staticIpConfig);
                        dnsList.clear();
                        dnsList.add(InetAddress.getByName(dns));
                        dnsList.add(InetAddress.getByName(Constant.dns2));
                    }

                    // The setter is looked up by the runtime class of staticIpConfig, which must
                    // match the method's declared parameter type.
                    mWifiConfig.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass()).invoke(mWifiConfig, staticIpConfig);
                }

                // update
                int netId = wifiManager.updateNetwork(mWifiConfig);

                // updateNetwork returns -1 on failure. Each later step that returns false also
                // stops the method with false, so true means the config was updated and saved and
                // reassociate was accepted.
                if(netId == -1){
                    return false;
                }

                boolean re = wifiManager.saveConfiguration();
                if(!re){
                    return false;
                }

                re = wifiManager.reassociate();
                if(!re){
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

            // end
            return true;
        }
        // Reached only when the API 11 to 20 branch threw an exception.
        return false;
    }

    /**
     * Applies a static address on API 21 and up through the Reflection helper. The prefix is fixed
     * at 24, and every address in dns is used. The method updates and saves the network but does
     * not reconnect. Reflective failures are thrown to the caller rather than caught.
     */
    public static boolean setStaticIpConfiguration(WifiManager manager, WifiConfiguration config, InetAddress ipAddress, InetAddress gateway, InetAddress[] dns)
            throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, InstantiationException
    {

        // First set up IpAssignment to STATIC.
        Object ipAssignment = Reflection.cls("android.net.IpConfiguration$IpAssignment").getEnumValue("STATIC");
        Reflection.obj(config).callMethodWithTypes("setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, ipAssignment);

        // Static IP configuration.
        Object staticIpConfig = Reflection.cls("android.net.StaticIpConfiguration").newInstance();
        Object linkAddress = Reflection.cls("android.net.LinkAddress").newInstance(new Class<?>[]{InetAddress.class, int.class}, ipAddress, 24);

        Reflection.obj(staticIpConfig).setField("ipAddress", linkAddress);
        Reflection.obj(staticIpConfig).setField("gateway", gateway);
        // dnsServers is emptied and then each address is appended in array order, so an empty dns
        // array leaves no servers.
        Reflection.obj(staticIpConfig).getField("dnsServers", ArrayList.class).clear();
        for (int i = 0; i < dns.length; i++) {
            Reflection.obj(staticIpConfig).getField("dnsServers", ArrayList.class).add(dns[i]);
        }

        Reflection.obj(config).callMethodWithTypes("setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, staticIpConfig);

        int netId = manager.updateNetwork(config);
        boolean result = (netId != -1);
        if (!result) {
            return false;
        }

        boolean isSaveSuccess = manager.saveConfiguration();

        if (!isSaveSuccess) {
            return false;
        }

        return true;
    }

    // set IpAssignment
    private static void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        // Enum.valueOf resolves assign against the field's declared enum type. A name that is not
        // a constant of that type throws IllegalArgumentException.
        setEnumField(wifiConf, assign, "ipAssignment");
    }

    // set ip
    private static void setIpAddress(InetAddress addr, int prefixLength,
                                     WifiConfiguration wifiConf) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException,
            IllegalAccessException, NoSuchMethodException,
            ClassNotFoundException, InstantiationException,
            InvocationTargetException {
        // If linkProperties is null the method returns without setting anything. Otherwise
        // mLinkAddresses is replaced by the single new address.
        Object linkProperties = getField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }
        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(new Class[]{
                InetAddress.class, int.class
        });
        Object linkAddress = laConstructor.newInstance(addr, prefixLength);

        ArrayList mLinkAddresses = (ArrayList) getDeclaredField(linkProperties,
                "mLinkAddresses");

        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    private static Object getField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        // getField finds public fields, including inherited ones. getDeclaredField below finds
        // only fields declared on the object's exact class, and makes them accessible so private
        // ones can be read.
        Field f = obj.getClass().getField(name);
        Object out = f.get(obj);
        return out;
    }

    private static Object getDeclaredField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object out = f.get(obj);
        return out;
    }

    // 按名称设置枚举类型的字段
    private static void setEnumField(Object obj, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
    }

    // gateway
    private static void setGateway(InetAddress gateway,
                                   WifiConfiguration wifiConf) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException,
            IllegalAccessException, ClassNotFoundException,
            NoSuchMethodException, InstantiationException,
            InvocationTargetException {

        Object linkProperties = getField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }
        Class routeInfoClass = null;
        Constructor routeInfoConstructor = null;
        Object routeInfo = null;

        // From API 14 the route list is replaced by a single route through gateway. On older
        // levels the gateway is appended to mGateways without clearing it.
        if (Build.VERSION.SDK_INT >= 14) {
            routeInfoClass = Class.forName("android.net.RouteInfo");
            routeInfoConstructor = routeInfoClass
                    .getConstructor(new Class[]{InetAddress.class});
            routeInfo = routeInfoConstructor.newInstance(gateway);

            ArrayList mRoutes = (ArrayList) getDeclaredField(linkProperties,
                "mRoutes");
            mRoutes.clear();
            mRoutes.add(routeInfo);
        } else {
            ArrayList mGateways = (ArrayList) getDeclaredField(linkProperties,
                "mGateways");
            mGateways.add(gateway);
        }
    }

    // DNS
    private static void setDNS(InetAddress dns, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {

        Object linkProperties = getField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }

        // The DNS list is replaced by the single dns address.
        ArrayList mDnses = (ArrayList) getDeclaredField(linkProperties,
                "mDnses");
        mDnses.clear();
        mDnses.add(dns);
    }

    /**
     * An empty or null ip restarts eth0 with down and up, then sends up once more. Otherwise eth0
     * is given the quoted address. The method returns true whatever the commands do.
     */
    public static boolean configEthernet(String ip, String gateway, String dns) throws UnknownHostException {
        if (Api.isNullOrEmpty(ip)) {
            String cmd;
            cmd = "ifconfig eth0 down\n" +
                    "ifconfig eth0 up";
            Root.sudo(cmd, null);
            cmd = "ifconfig eth0 up";
            Root.sudo(cmd, null);
        } else {
            String cmd = String.format("ifconfig eth0 %s up", shellQuote(ip));

            Root.sudo(cmd, null);
        }

        return true;
    }

    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each embedded ' into '\''. For example,
        // a'b becomes 'a'\''b', so the shell reads it as one literal word.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Shared static state. getNetworkInformation writes IP, isConnectSocket and gateway. The
     * caller supplies IPLast, prefix and dns1, and dns2 is the second DNS server used on the API
     * 21 path.
     */
    static class Constant {
        public static String isConnectSocket;
        public static String IP;
        public static int prefix;
        public static String dns1;
        public static String dns2 = "8.8.8.8";
        public static String gateway;
        public static String IPLast;
    }
}
