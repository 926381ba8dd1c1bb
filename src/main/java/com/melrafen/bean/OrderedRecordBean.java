/*
 * Describes a reply listing booked class records, three levels deep: the outer object holds a
 * ResultEntity, which holds a list of OrdrerecordsEntity rows. Here value is a String, while the
 * other reply beans shown use an int for it. All three types implement Serializable, so the full
 * tree can be serialized. Each row mixes text fields with three int fields, and nothing here
 * checks ranges or consistency between fields.
 */
package com.melrafen.bean;

import java.io.Serializable;
import java.util.List;

public class OrderedRecordBean implements Serializable{

    /**
     * A String, so checks against it must use equals rather than ==, and it stays null, not zero,
     * when it is missing.
     */
    private String value;
    private String errormessage;
    private ResultEntity result;

    public void setValue(String value) {
        this.value = value;
    }
    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }
    public void setResult(ResultEntity result) {
        this.result = result;
    }

    public String getValue() {
        return value;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public ResultEntity getResult() {
        return result;
    }

    public static class ResultEntity implements Serializable {
        /**
         * Null until setOrdrerecords is called; the getter returns the same list instance, so code
         * iterating it has to handle null itself.
         */
        private List<OrdrerecordsEntity> ordrerecords;

        public void setOrdrerecords(List<OrdrerecordsEntity> ordrerecords) {
            this.ordrerecords = ordrerecords;
        }

        public List<OrdrerecordsEntity> getOrdrerecords() {
            return ordrerecords;
        }

        /**
         * One record row; Serializable, because it sits inside the list that gets serialized along
         * with ResultEntity.
         */
        public static class OrdrerecordsEntity implements Serializable {


            private String orderid;
            private String classid;
            private String classtype;
            /**
             * Both times are plain Strings, so they are not parsed here and nothing checks that
             * endtime comes after starttime.
             */
            private String starttime;
            private String endtime;
            private String classname;
            private String clubname;
            /**
             * These three ints default to 0 when a reply omits them, so an unset field cannot be
             * told apart from an explicit 0.
             */
            private int limitnum;
            private int issign;
            private int isconfirm;

            public void setOrderid(String orderid) {
                this.orderid = orderid;
            }
            public void setClasstype(String classtype) {
                this.classtype = classtype;
            }

            public void setClassid(String classid) {
                this.classid = classid;
            }
            public void setStarttime(String starttime) {
                this.starttime = starttime;
            }
            public void setEndtime(String endtime) {
                this.endtime = endtime;
            }
            public void setClassname(String classname) {
                this.classname = classname;
            }
            public void setClubname(String clubname) {
                this.clubname = clubname;
            }
            public void setLimitnum(int limitnum) {
                this.limitnum = limitnum;
            }
            public void setIssign(int issign) {
                this.issign = issign;
            }
            public void setIsconfirm(int isconfirm) {
                this.isconfirm = isconfirm;
            }

            public String getOrderid() {
                return orderid;
            }

            public String getClasstype() {
                return classtype;
            }

            public String getClassid() {
                // The getters read back exactly what the setters stored, with no conversion.
                return classid;
            }

            public String getStarttime() {
                return starttime;
            }

            public String getEndtime() {
                return endtime;
            }

            public String getClassname() {
                return classname;
            }

            public String getClubname() {
                return clubname;
            }

            public int getLimitnum() {
                return limitnum;
            }

            public int getIssign() {
                return issign;
            }

            public int getIsconfirm() {
                return isconfirm;
            }


        }
    }
}
