/*
 * Wraps the reply to an order status query: an integer value, an error message of any type, and a
 * nested Result holding one tradeStatus string. The outer toString calls Result's toString, so a
 * single print shows the status.
 */
package com.melrafen.bean;

public class OrderQuery {

    private int value;
    /**
     * Typed Object, so no string methods are available on it without a cast.
     */
    private Object errormessage;
    private Result result;

    public void setValue(int value) {
        this.value = value;
    }

    public void setErrormessage(Object errormessage) {
        this.errormessage = errormessage;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public int getValue() {
        return value;
    }

    public Object getErrormessage() {
        return errormessage;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "OrderQuery{" +
                "value=" + value +
                ", errormessage=" + errormessage +
                ", result=" + result +
                '}';
    }

    public static class Result {

        private String tradeStatus;

        public void setTradeStatus(String tradeStatus) {
            this.tradeStatus = tradeStatus;
        }

        public String getTradeStatus() {
            return tradeStatus;
        }

        @Override
        public String toString() {
            // The status is printed without quotes, so an unset one appears simply as null.
            return "Result{" +
                    "tradeStatus=" + tradeStatus +
                    '}';
        }
    }
}
