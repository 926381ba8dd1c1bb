/*
 * Holds a reply with an integer value, an error message of any type and a nested Result carrying a
 * single qrcode string. Both toString methods chain together, so printing the outer object also
 * prints the code.
 */
package com.melrafen.bean;

public class GetOrderQRCode {

    private int value;
    /**
     * Stored as Object, so callers have to check its runtime type before treating it as text.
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
        return "GetOrderQRCode{" +
                "value=" + value +
                ", errormessage=" + errormessage +
                ", result=" + result +
                '}';
    }

    public static class Result {

        private String qrcode;

        public void setQrcode(String qrcode) {
            this.qrcode = qrcode;
        }

        public String getQrcode() {
            return qrcode;
        }

        @Override
        public String toString() {
            // The qrcode is printed inside single quotes, so an empty code shows as '' and an
            // unset one as 'null'.
            return "Result{" +
                    "qrcode='" + qrcode + '\'' +
                    '}';
        }
    }
}
