/*
 * Holds int and String codes grouped by topic in nested classes, so that they read as
 * Const.GROUP.NAME. Several groups add an Object[] table that pairs each code with a display
 * label. The int and String fields are compile-time constants, so callers get them inlined and
 * need no instance of the outer or nested class. Changing a value therefore means recompiling
 * every class that uses it.
 */
package com.pelvorio.kuaima.control;

public class Const {

    /**
     * E_SALES_AND_BUY equals E_SALES | E_BUY (1 | 2 = 3).
     */
    public class E_COMMERCE_TYPE {
        public static final int CLOSED = 0;
        public static final int E_SALES = 1;
        public static final int E_BUY = 2;
        public static final int E_SALES_AND_BUY = 3;

    }


    public class PRODUCT_STATUS {
        public static final int OFF = 0;
        public static final int ON_SALES = 1;
    }


    /**
     * Short string codes, each distinct within the group; compare them with equals rather than ==.
     */
    public class DOC_TYPE {
        public static final String PRODUCTS = "P";
        public static final String PSS_PROMOTIONS = "PRMT";
        public static final String PSS_BUY_AGREEMENTS = "B";
        public static final String PSS_SALES_AGREEMENTS = "S";
        public static final String PSS_BUSSINESS_LOGS = "L";
        public static final String PSS_REQUESTS = "R";
        public static final String PSS_INQUIRYS = "I";
        public static final String SHOP_LOGO = "SHOP_LOGO";
    }

    public class IO_TYPE {
        public static final int SALES = 110;
        public static final int BUY = 20;
        public static final int WASTAGE_OUT = 150;
    }

    /**
     * Consecutive codes 0x01 to 0x08, that is 1 to 8.
     */
    public class SCREEN_RPC_KEY {
        public static final int GET_DOOR_LOG = 0x01;
        public static final int QUERY_DEVICE_INFO = 0x02;
        public static final int DISCOVERY_BLUETOOTH_DEVICES = 0x03;
        public static final int START_PAIR_DEVICE = 0x04;
        public static final int START_CONNECT_DEVICE = 0x05;
        public static final int START_DISCONNECT_DEVICE = 0x06;
        public static final int START_UNPAIR_DEVICE = 0x07;
        public static final int VARS_CHANGED = 0x08;
    }

    /**
     * The values are not declared in numeric order (4 comes before 3, and 13 before 12), but they
     * are all distinct; keep new ones distinct so that a switch over them still compiles.
     */
    public class REQUEST_TYPE {
        public static final int REFRESH = 1;
        public static final int NEED_UPGRADE = 4;
        public static final int REFRESH_MENU = 3;
        public static final int REFRESH_MEDIA = 10;
        public static final int ACCEPT_INVITE = 11;

        public static final int PAY_SUCCEED = 5;
        public static final int KICKOUT = 6;

        //计数器 RPC REQUEST
        public static final int REQUEST_DOOR_CONTROL = 13;

        public static final int REQUEST_INFO = 12;
        public static final int REQUEST_DETACH = 14;

        //web端请求设置售货机离开
        public static final int REQUEST_SET_OUT = 15;


        //屏幕编程：返回指定的数据 RPC REQUEST
        public static final int SCREEN_RPC = 16;


        //点单设备刷新订单
        public static final int REFRESH_PC_ORDER = 101;
        public static final int REFRESH_PHONE_ORDER = 102;
        public static final int ON_PAY_NOTIFY = 103;
        public static final int QUERY_APP_LOG = 50;//自定义日志
    }

    public class PRINT_MODE {
        public static final int PRINT_ITEMS = 1;
        public static final int PRINT_WORKS = 2;
        public static final int PRINT_BILL = 3;
    }


    public class REFRESH_ORDER_KEY {
        public static final int NEW_ORDER = 1;
        public static final int UPDATE_ORDER = 2;
        public static final int DELETE_ORDER = 3;
        public static final int OUTER_PAID = 4;//外部已支付，界面根据实收款金额增加
    }


    /**
     * SYS_ATTACHMENT at 100 sits apart from the folder codes 1 and 2.
     */
    public class PAGE_TYPE {
        public static final int PRODUCT_FOLDER = 1;
        public static final int ITEM_FOLDER = 2;
        public static final int SYS_ATTACHMENT = 100;
    }

    //商品附加类型，用于判断附加金额累加方式
    public static class PRODUCT_ATTACH_TYPE {
        public static final int NONE = 0;
        public static final int OPTION = 10;//自选加
        public static final int SOME_ITEM_EACH_UNIT = 15;//每件加(部分项)
        public static final int SOME_ITEM = 20;//部分项自选
        public static final int EACH_UNIT = 25;//每件加
        public static final int EACH_ITEM = 30;//每项加
        public static final int EACH_CUSTOMER = 40;//每客加
        public static final int EACH_ORDER = 50;//每单加
        public static final int SOME_POST_ORDER = 60;//部分送货订单加
        public static final int SOME_ORDER = 65;//部分订单自选加
        /**
         * Entries alternate code then label: names[0] is OPTION (10) with its label at names[1],
         * names[2] is SOME_ITEM_EACH_UNIT (15), and so on, so the table is read in steps of two.
         * NONE has no entry. The class is static because this array is not a compile-time
         * constant, and before Java 16 a non-static inner class could not declare it.
         */
        public static final Object[] names = new Object[]{
                OPTION, "选加",
                SOME_ITEM_EACH_UNIT, "部分项每件加",
                SOME_ITEM, "部分项选加",
                EACH_UNIT, "每件加",
                EACH_ITEM, "每项加",
                EACH_CUSTOMER, "每客加",//每客加
                EACH_ORDER, "每单加",//每单加
                SOME_POST_ORDER, "部分送货订单每单加",
                SOME_ORDER, "部分订单选加",//部分订单自选加,
        };
    }

    public static class PRODUCT_CATE {
        public static final int PRODUCT = 1;
        public static final int SERVICE = 2;
        public static final int PRODUCT_SET = 3;
        public static final int PROCESSED = 10;

        /**
         * Same code-then-label layout: four pairs in eight elements.
         */
        public static final Object[] name = {
                PRODUCT, "产品",
                SERVICE, "服务",
                PRODUCT_SET, "套餐",
                PROCESSED, "烹饪食品",
        };
    }


    public class MEIDA_TYPE {
        public static final String PROMOTION_PHOTOS = "promotion_photos";
        public static final String PROMOTION_VIDEOS = "promotion_videos";
        public static final String PRODUCT_PHOTOS = "product_photos";
        public static final String PRODUCT_VIDEOS = "product_videos";
    }

    public class UPLOAD_CATE {
        public static final String SHOP_MEDIA = "shop_media";

    }

    /**
     * Codes 0 to 4 are consecutive; READY is 0, which is also the value an unset int field holds.
     */
    public class AGR_STATE {
        public static final int READY = 0;//已报价未生效
        public static final int RUNNING = 1;//已生效
        public static final int CLOSED = 2;//闭市
        public static final int DISCARD = 3;//价格已废止
        public static final int CREDIT = 4;//赊购,非协议供货
    }


    /**
     * OFFLINE_ONLINE_SALES_ON equals OFFLINE_SALES_ON | ONLINE_SALES_ON (1 | 2 = 3).
     */
    public class PAGE_SHOW {
        public static final int OFF = 0;//关闭
        public static final int OFFLINE_SALES_ON = 1;//仅线下货架
        public static final int ONLINE_SALES_ON = 2;//仅外部销售货架
        public static final int OFFLINE_ONLINE_SALES_ON = 3;//线上下货架皆可销售
    }

    /**
     * Codes are spaced in tens and are not declared in numeric order (60 comes before 50); OTHER
     * stands apart at 999.
     */
    public class BSNS_CATE {
        public static final int RETAIL = 10;//零售
        public static final int RESTAURANT = 20;//餐饮
        public static final int SNACK = 30;//小吃
        public static final int BEAUTY = 60;//美容美发
        public static final int CLOTHING = 50;//服饰
        public static final int AGRITRADE = 110;//农产品端

        public static final int OTHER = 999;//杂货
    }

    public static class PROMT_CATE {
        public static final int INSHOP = 1;//店内促销
        public static final int WECHAT = 2;//微信营销
        /**
         * Two code-then-label pairs, read in steps of two.
         */
        public static final Object[] name = {
                INSHOP, "店内促销",
                WECHAT, "微信营销",
        };
    }

    public static class PROMT_TARGET_CATE {
        public static final int ROOT = 1;//全品类
        public static final int PAGE = 2;//单类
        public static final int PRODUCT = 3;//单品
        /**
         * Three code-then-label pairs: 1, 2 and 3 with their labels.
         */
        public static final Object[] name = {
                ROOT, "全品类",
                PAGE, "单类",
                PRODUCT, "单品",
        };
    }

    /**
     * Declared out of order; by value the codes run 10, 20, 25, 30, 40, 45, 50, 60, 70, 80, 90,
     * 110.
     */
    public static class SOD_STATUS {
        public static final int SUBMITTED_WAIT_PAY = 10;//已提交待支付
        public static final int ACCEPT_WAIT_DELIVERY = 30;//已认定待配送
        public static final int PAID_WAIT_SELLER_VERIFY = 20;//已支付待商家认定
        public static final int DELIVERIED_WAIT_ARRIVED = 40;//已配送待接货
        public static final int ARRIVED_WAIT_BUYER_ACCEPT = 50;//已送达待确认收货
        public static final int REQUEST_REJECT_GOODS = 45;//待处理拒收商品
        public static final int ACCEPT_AND_COMPLETE = 60;//收货后完成
        public static final int REQUEST_CANCEL_ORDER = 25;//待商家同意取消订单
        public static final int WAIT_PAY_TIMEOUT = 70;//待支付期限到期
        public static final int TRADE_COMPLETE = 80;//交易成功
        public static final int BUYER_CANCELLED = 90;
        public static final int SALLER_CANCELLED = 110;
    }

    /**
     * Shares its simple name with android.bluetooth.BluetoothProfile, so a file that uses both
     * must qualify one of them.
     */
    public class BluetoothProfile {

        public static final int INPUT_DEVICE = 4;
    }

    public class COUNTER_RPC_CMD {
        /**
         * Hex command codes: 0x20 is 32 and 0x38 is 56.
         */
        public static final int SET_INSTANT_BILL = 0x20;
        public static final int SET_BILL_INFO = 0x38;
    }

    public class LOGIN_RPC_CMD {
        /**
         * 0x12 is 18.
         */
        public static final int REQUEST_LOGIN_QRCODE = 0x12;
    }

    public class RCMD_CATE {
        public static final int APP = 1;
        public static final int SHOP_SALES = 2;
        public static final int SHOP_SALES_TEMP = 3;
        public static final int WORKER_JS_ENTRY = 11;
    }

    public class RCMD_TYPE {
        public static final int SESSION = 1;
        public static final int TIMELINE = 2;
    }

}
