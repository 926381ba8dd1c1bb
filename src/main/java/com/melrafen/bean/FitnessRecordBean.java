/*
 * Carries a reply made of an integer value, a string error message and one ResultEntity holding
 * four text fields. Both the outer and the nested type implement Serializable, so the whole object
 * can pass through Java serialization. Neither type overrides toString, so printing one shows only
 * the default class-name and hash form.
 */
package com.melrafen.bean;

import java.io.Serializable;

public class FitnessRecordBean implements Serializable{

    private int value;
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
     * Must be Serializable as well: the outer class keeps it in a non-transient field, so
     * serializing an outer object whose result is non-null would fail with
     * NotSerializableException otherwise.
     */
    public static class ResultEntity implements Serializable {

        private String membermessage;

        private String diary;
        private String trainer_message;
        private String note;

        public void setMembermessage(String membermessage) {
            this.membermessage = membermessage;
        }
        public void setDiary(String diary) {
            this.diary = diary;
        }

        public void setTrainer_message(String trainer_message) {
            this.trainer_message = trainer_message;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getMembermessage() {
            return membermessage;
        }

        public String getDiary() {
            return diary;
        }

        public String getTrainer_message() {
            return trainer_message;
        }

        public String getNote() {
            return note;
        }

    }
}
