/*
 * Holds the result code and error message of a JSON reply that carries no data, filled in through
 * setters.
 */
package com.melrafen.bean;

/**
 * 只有结果码的JSON应答：{value, errormessage}，value为0表示成功
 */
public class NoDataBean {

    /**
     * Read through getValue by callers to tell success from failure.
     */
    private int value;
    private String errormessage;

    public void setValue(int value) {
        this.value = value;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public int getValue() {
        return value;
    }

    public String getErrormessage() {
        return errormessage;
    }
}
