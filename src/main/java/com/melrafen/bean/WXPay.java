/*
 * Plain holder for the WeChat prepay order fields in a UFPay reply. Each field is a string read
 * and written through its own getter and setter, and nothing is converted or checked on the way
 * in.
 */
package com.melrafen.bean;

/**
 * UFPay返回的微信预支付订单（JSON）
 */
public class WXPay {

    /**
     * Kept as received; this class does not check whether the code reports success.
     */
    private String return_code;
    private String appid;
    private String mch_id;
    private String prepay_id;
    private String nonce_str;

    public String getReturn_code() {
        return return_code;
    }

    public void setReturn_code(String return_code) {
        this.return_code = return_code;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getMch_id() {
        return mch_id;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public void setPrepay_id(String prepay_id) {
        this.prepay_id = prepay_id;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        this.nonce_str = nonce_str;
    }
}
