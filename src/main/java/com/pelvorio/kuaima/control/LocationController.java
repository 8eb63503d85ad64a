package com.pelvorio.kuaima.control;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Base64;

import java.util.Date;
import java.util.Locale;

/**
 * Keeps the last accepted fix in locationInfo. Callbacks overwrite its fields one at a time, so a
 * reader may see a mix of two fixes.
 */
public class LocationController implements BDLocationListener {

    //定位服务
    LocationClient client;

    /**
     * The defaults (loc_type -1, zero coordinates, timestamp 0) mean no fix has been accepted yet.
     */
    public class LocationInfo {
        public int loc_type = -1;
        public String city = "";
        public String loc_desc = "";
        public double lat = 0;
        public double lng = 0;
        public long timestamp = 0;
    }
    public LocationInfo locationInfo = new LocationInfo();

    public String getLocationInfo() {
        // Gives "lng,lat,millis" with six decimals, e.g. "0.000000,0.000000,0" before any fix. It
        // uses the US locale, so the decimal separator is always a dot.
        String text = String.format(Locale.US, "%f,%f,%d", locationInfo.lng, locationInfo.lat, locationInfo.timestamp);
        byte[] bytes = Api.mix(text.getBytes(), "MIX_KEY_PLACEHOLDER".getBytes());
        return Base64.encode(bytes, bytes.length);
    }

    public static enum COOR_TYPE {
        COOR_TYPE_BD_DEFAULT,
        COOR_TYPE_BMAP,
        COOR_TYPE_CHINA_GOV,
    };

    public LocationController(Context context, COOR_TYPE type) {

        client = new LocationClient(context);
        //配置定位参数
        LocationClientOption option = new LocationClientOption();
        String coorType = "bd09ll";
        switch (type) {
            case COOR_TYPE_BMAP:
                coorType = "bd09ll";
                break;
            case COOR_TYPE_CHINA_GOV:
                coorType = "gcj02";
                break;
            case COOR_TYPE_BD_DEFAULT:
                coorType = "bd09";
                break;
        }

        option.setCoorType(coorType);//设置返回的定位结果坐标系
        // Interval in milliseconds: about one result every 10 seconds after start().
        option.setScanSpan(10000);//连续定位请求的间隔
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//GPS有效时输出GPS结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        client.setLocOption(option);
        client.registerLocationListener(this);
    }

    public void start() {
        client.start();
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // 定位类型 66、162 的结果不记录
        // Only GPS, network and cached fixes are recorded, so these and failed fixes are not.
        int locType = bdLocation.getLocType();
        if(locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
                || locType == BDLocation.TypeCacheLocation) {
            // Skipped results keep the previous fix. The timestamp is the local time of receipt,
            // not of the fix.
            locationInfo.loc_type = bdLocation.getLocType();
            locationInfo.loc_desc = bdLocation.getLocTypeDescription();
            locationInfo.city = bdLocation.getCity();
            locationInfo.lat = bdLocation.getLatitude();
            locationInfo.lng = bdLocation.getLongitude();
            locationInfo.timestamp = new Date().getTime();
        }
    }
}
