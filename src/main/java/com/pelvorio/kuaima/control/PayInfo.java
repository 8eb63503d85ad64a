/*
 * Carries the payment attached to an Order: method code, paid amount, cash tendered, change and an
 * optional code. Order builds it empty or from a server pay_info object, toJSON copies its fields
 * out, and getPayWords turns it into the payment text spoken after the order total. The setters
 * overwrite method and amount together, clearing or filling the cash fields depending on the kind
 * of payment.
 */
package com.pelvorio.kuaima.control;

import org.json.JSONObject;

import static com.pelvorio.comm.utils.Api.isNullOrEmpty;
import static com.pelvorio.comm.utils.Api.trimFloat;
import static java.util.Locale.getDefault;

public class PayInfo {

    /**
     * Method codes compared in getPayWords and hasPaid; NONE means unpaid.
     */
    public static final int PAY_METHOD_NONE = 0;
    public static final int PAY_METHOD_CASH = 1;
    public static final int PAY_METHOD_PAYCODE = 2;
    public static final int PAY_METHOD_CARD = 10;
    public static final int PAY_METHOD_ALIPAY = 60;
    public static final int PAY_METHOD_ALIPAY_PAYCODE = 65;
    public static final int PAY_METHOD_WEIXIN = 70;
    public static final int PAY_METHOD_WEIXIN_PAYCODE = 75;

    public int pay_method = PAY_METHOD_NONE;
    public double pay_value = 0.0;
    /**
     * Null means no cash figure is recorded; getPay_cash_value reads it as 0.
     */
    public Double pay_cash_value = null;
    public Double return_cash_value = null;
    public Double pay_account_receivable = null;
    public String pay_code = null;

    PayInfo(){
        pay_method = PAY_METHOD_NONE;
        pay_value = 0;
        pay_cash_value = null;
        return_cash_value = null;
        pay_code = null;
    }

    PayInfo(JSONObject jsonPayInfo){
        // A null or empty object leaves the field defaults, so the payment reads as unpaid.
        if (isNullOrEmpty(jsonPayInfo)) {
            return;
        }

        // optDouble yields NaN for missing keys, so absent amounts become NaN rather than null.
        pay_account_receivable = jsonPayInfo.optDouble("pay_account_receivable");
        pay_method = jsonPayInfo.optInt("pay_method");
        pay_value = jsonPayInfo.optDouble("pay_value");
        pay_cash_value = jsonPayInfo.optDouble("pay_cash");
        // The server change value is stored negated; the cash case of getPayWords negates it again
        // for display.
        return_cash_value = jsonPayInfo.optDouble("pay_cash_return");
        if (return_cash_value != null) {
            return_cash_value = -return_cash_value;
        }
    }

    String getPaidValueString(){
        String payInfoWords = trimFloat(pay_value);
        return payInfoWords;
    }

    public String getPayWords() {
        String payInfoWords = "";
        switch (pay_method){
            case PAY_METHOD_CASH:
                // Change is shown as the negation of return_cash_value, or 0 when that is null or
                // zero.
                payInfoWords = String.format(getDefault(), "现金收款：%s元,找零：%s元", trimFloat(pay_cash_value), trimFloat(return_cash_value != null && return_cash_value != 0 ? -return_cash_value : 0));
                break;
            case PAY_METHOD_PAYCODE:
            // PAYCODE and any code without its own case choose wording from the first digit of
            // pay_code; an empty pay_code gives empty text.
            default:
                if (!isNullOrEmpty(pay_code)){
                    if (pay_code.startsWith("1")) {
                        payInfoWords = String.format(getDefault(), "微信收款：%s元", getPaidValueString());
                    } else if (pay_code.startsWith("2")) {
                        payInfoWords = String.format(getDefault(), "支付宝收款：%s元", getPaidValueString());
                    } else {
                        payInfoWords = String.format(getDefault(), "付款码收款：%s元", getPaidValueString());
                    }
                }
                break;
            case PAY_METHOD_CARD:
                payInfoWords = String.format(getDefault(), "银行卡收款：%s元", getPaidValueString());
                break;
            case PAY_METHOD_ALIPAY:
                payInfoWords = String.format(getDefault(), "支付宝收款：%s元", getPaidValueString());
                break;
            case PAY_METHOD_ALIPAY_PAYCODE:
                payInfoWords = String.format(getDefault(), "支付宝付款：%s元", getPaidValueString());
                break;
            case PAY_METHOD_WEIXIN:
                payInfoWords = String.format(getDefault(), "微信收款：%s元", getPaidValueString());
                break;
            case PAY_METHOD_WEIXIN_PAYCODE:
                payInfoWords = String.format(getDefault(), "微信付款：%s元", getPaidValueString());
                break;
        }
        return payInfoWords;
    }

    /**
     * Accumulates cash tendered, starting from the given amount when nothing was recorded, and
     * returns the running total.
     */
    public double addPayCashValue(double payCash){
        if (this.pay_cash_value == null) {
            this.pay_cash_value = payCash;
        } else {
            this.pay_cash_value += payCash;
        }
        return this.pay_cash_value;
    }

    double getPay_cash_value(){
        if (pay_cash_value == null) {
            return 0.0f;
        }
        return pay_cash_value;
    }

    public void setPayInfo(int pay_method, double pay_value){
        setPayInfo(pay_method, pay_value, null);
    }

    /**
     * Any earlier cash and change figures are cleared, so a switch from cash to another method
     * keeps no stale change.
     */
    public void setPayInfo(int pay_method, double pay_value, String pay_code){
        this.pay_method = pay_method;
        this.pay_value = pay_value;
        this.pay_cash_value = null;
        this.return_cash_value = null;
        this.pay_code = pay_code;
    }

    /**
     * Sets the method to cash and stores the three values as given, without changing their sign.
     */
    public void setPayCashInfo(double pay_value, double pay_cash_value, double return_cash_value){
        this.pay_method = PAY_METHOD_CASH;
        this.pay_value = pay_value;
        this.pay_cash_value = pay_cash_value;
        this.return_cash_value = return_cash_value;
    }

    public boolean isPayCash() {
        return this.pay_method == PayInfo.PAY_METHOD_CASH;

    }
}
