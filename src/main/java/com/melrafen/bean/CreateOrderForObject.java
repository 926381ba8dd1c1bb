/*
 * Holds one server reply for creating an order: an integer value, an error message that may be of
 * any type, and a nested Result with a trade number, an order value and a list of strings. Every
 * field is set and read through plain setters and getters with no checks, so each stays null or
 * zero until it is set. The outer toString builds its text by calling Result's toString, so
 * logging the outer object shows the nested fields too.
 */
package com.melrafen.bean;

import java.util.ArrayList;

public class CreateOrderForObject{

    private int value;
    /**
     * Typed as Object, so any value is stored as given, and toString prints it through string
     * concatenation, showing "null" when it is unset.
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
        return "CreateOrderForObject{" +
                "value=" + value +
                ", errormessage=" + errormessage +
                ", result=" + result +
                '}';
    }

    /**
     * Static nested, so a Result can be created on its own, without an outer instance.
     */
    public static class Result {

        private String outtradeno;
        private String ordervalue;
        /**
         * The getter returns this same list instance, so changes a caller makes to it show up here
         * as well.
         */
        private ArrayList<String> paywaylist;

        public void setOuttradeno(String outtradeno) {
            this.outtradeno = outtradeno;
        }
        public void setOrdervalue(String ordervalue) {
            this.ordervalue = ordervalue;
        }
        public void setPaywaylist(ArrayList<String> paywaylist) {
            this.paywaylist = paywaylist;
        }

        public String getOuttradeno() {
            return outtradeno;
        }

        public String getOrdervalue() {
            return ordervalue;
        }

        public ArrayList<String> getPaywaylist() {
            return paywaylist;
        }

        @Override
        public String toString() {
            // Only outtradeno is wrapped in single quotes; ordervalue and the list are printed
            // bare.
            return "Result{" +
                    "outtradeno='" + outtradeno + '\'' +
                    ", ordervalue=" + ordervalue +
                    ", paywaylist=" + paywaylist +
                    '}';
        }
    }
}
