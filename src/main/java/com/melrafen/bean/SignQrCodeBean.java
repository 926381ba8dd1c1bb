/*
 * Holds a sign-in QR code reply: an integer value, a string error message and a ResultEntity with
 * one qrcode string. Neither type is Serializable and neither overrides toString.
 */
package com.melrafen.bean;

public class SignQrCodeBean {

    private int value;
    /**
     * A String here, unlike the Object used by GetOrderQRCode for the same field.
     */
    private String errormessage;
    private ResultEntity result;

    public void setValue(int value) {
        this.value = value;
    }
    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }
    public void setResult(ResultEntity result) {
        this.result = result;
    }

    public int getValue() {
        return value;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public ResultEntity getResult() {
        return result;
    }

    /**
     * Static nested; holds only the code text, which stays null until setQrcode is called.
     */
    public static class ResultEntity {
        private String qrcode;

        public void setQrcode(String qrcode) {
            this.qrcode = qrcode;
        }

        public String getQrcode() {
            return qrcode;
        }
    }
}
