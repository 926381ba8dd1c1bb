/*
 * Represents a login reply: an integer value, a string error message and a list of ResultEntity
 * records, each holding nine string fields for an account. Every field, including istrainer,
 * isconsultant and registertime, is kept as a String, so callers have to parse any flag or time
 * themselves. Both types implement Serializable and neither overrides toString.
 */
package com.melrafen.bean;

import java.io.Serializable;
import java.util.List;

public class LoginBean implements Serializable{

    private int value;
    private String errormessage;
    /**
     * Declared as the List interface, so serializing this object works only if the list instance
     * actually supplied is serializable, as ArrayList is; the field stays null until setResult is
     * called.
     */
    private List<ResultEntity> result;

    public void setValue(int value) {
        this.value = value;
    }
    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }
    public void setResult(List<ResultEntity> result) {
        this.result = result;
    }

    public int getValue() {
        return value;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public List<ResultEntity> getResult() {
        return result;
    }

    /**
     * Static nested and Serializable, so entries can be built on their own and serialized together
     * with the outer list.
     */
    public static class ResultEntity implements Serializable{

        private String guid;
        /**
         * Kept as a plain String, and getToken returns it unchanged.
         */
        private String token;
        /**
         * These are Strings, not booleans, so they are compared with equals on whatever text the
         * reply contains.
         */
        private String istrainer;
        private String isconsultant;
        private String uniqueid;
        private String avatarurl;
        private String nickname;
        private String email;
        private String registertime;

        public void setGuid(String guid) {
            this.guid = guid;
        }
        public void setToken(String token) {
            this.token = token;
        }
        public void setIstrainer(String istrainer) {
            this.istrainer = istrainer;
        }
        public void setIsconsultant(String isconsultant) {
            this.isconsultant = isconsultant;
        }
        public void setUniqueid(String uniqueid) {
            this.uniqueid = uniqueid;
        }
        public void setAvatarurl(String avatarurl) {
            this.avatarurl = avatarurl;
        }
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        public void setEmail(String email) {
            this.email = email;
        }
        public void setRegistertime(String registertime) {
            this.registertime = registertime;
        }

        public String getGuid() {
            return guid;
        }

        public String getToken() {
            return token;
        }

        public String getIstrainer() {
            return istrainer;
        }

        public String getIsconsultant() {
            return isconsultant;
        }

        public String getUniqueid() {
            return uniqueid;
        }

        public String getAvatarurl() {
            return avatarurl;
        }

        public String getNickname() {
            return nickname;
        }

        public String getEmail() {
            return email;
        }

        public String getRegistertime() {
            return registertime;
        }
    }
}
