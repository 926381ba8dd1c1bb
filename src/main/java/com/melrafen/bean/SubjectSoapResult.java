/*
 * Holds a service reply with a VALUE string, an error message and a list of SUBJECT records. Each
 * SUBJECT carries identity, avatar and latest sign time strings, plus a nested Member with four
 * more strings. SUBJECT is an inner class of SubjectSoapResult and Member is an inner class of
 * SUBJECT, so each needs an enclosing instance to be created. Printing chains toString from the
 * outer object down to each SUBJECT, but Member declares no toString of its own.
 */
package com.melrafen.bean;

import java.util.ArrayList;

public class SubjectSoapResult {
    private String VALUE;
    private String ERRORMESSAGE;
    /**
     * Null until set, and the getter returns the same list instance.
     */
    private ArrayList<SUBJECT> subjectArrayList;

    @Override
    public String toString() {
        return "SubjectSoapResult{" +
                "VALUE='" + VALUE + '\'' +
                ", ERRORMESSAGE='" + ERRORMESSAGE + '\'' +
                ", subjectArrayList=" + subjectArrayList +
                '}';
    }

    /**
     * Empty constructor for filling the fields through setters afterwards; they stay null until
     * then.
     */
    public SubjectSoapResult() {
    }

    public SubjectSoapResult(String VALUE, String ERRORMESSAGE, ArrayList<SUBJECT> subjectArrayList) {
        this.VALUE = VALUE;
        this.ERRORMESSAGE = ERRORMESSAGE;
        this.subjectArrayList = subjectArrayList;
    }

    public String getVALUE() {
        return VALUE;
    }

    public void setVALUE(String VALUE) {
        this.VALUE = VALUE;
    }

    public String getERRORMESSAGE() {
        return ERRORMESSAGE;
    }

    public void setERRORMESSAGE(String ERRORMESSAGE) {
        this.ERRORMESSAGE = ERRORMESSAGE;
    }

    public ArrayList<SUBJECT> getSubjectArrayList() {
        return subjectArrayList;
    }

    public void setSubjectArrayList(ArrayList<SUBJECT> subjectArrayList) {
        this.subjectArrayList = subjectArrayList;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing object, as in outer.new
     * SUBJECT(), and every SUBJECT keeps a hidden reference to that SubjectSoapResult.
     */
    public class SUBJECT {

        private String GUID;
        private String NAME;
        private String AVATARURL;
        private String UNIQUEID;
        /**
         * Stored as text; nothing here parses it as a time.
         */
        private String LATESTSIGNTIME;
        /**
         * Null until setMEMBER is called, since SUBJECT has only the default constructor.
         */
        private Member MEMBER;

        public String getGUID() {
            return GUID;
        }

        public void setGUID(String GUID) {
            this.GUID = GUID;
        }

        public String getNAME() {
            return NAME;
        }

        public void setNAME(String NAME) {
            this.NAME = NAME;
        }

        public String getAVATARURL() {
            return AVATARURL;
        }

        public void setAVATARURL(String AVATARURL) {
            this.AVATARURL = AVATARURL;
        }

        public String getUNIQUEID() {
            return UNIQUEID;
        }

        public void setUNIQUEID(String UNIQUEID) {
            this.UNIQUEID = UNIQUEID;
        }

        public String getLATESTSIGNTIME() {
            return LATESTSIGNTIME;
        }

        public void setLATESTSIGNTIME(String LATESTSIGNTIME) {
            this.LATESTSIGNTIME = LATESTSIGNTIME;
        }

        public Member getMEMBER() {
            return MEMBER;
        }

        public void setMEMBER(Member MEMBER) {
            this.MEMBER = MEMBER;
        }

        @Override
        public String toString() {
            // Because Member does not override toString, MEMBER appears here in the default
            // class-name and hash form, or as null.
            return "SUBJECT{" +
                    "GUID='" + GUID + '\'' +
                    ", NAME='" + NAME + '\'' +
                    ", AVATARURL='" + AVATARURL + '\'' +
                    ", UNIQUEID='" + UNIQUEID + '\'' +
                    ", LATESTSIGNTIME='" + LATESTSIGNTIME + '\'' +
                    ", MEMBER=" + MEMBER +
                    '}';
        }

        /**
         * Also non-static, so creating one needs a SUBJECT instance, as in subject.new
         * Member(...), and each Member keeps a reference to that SUBJECT.
         */
        public class Member {
            private String MEMBERGUID;
            private String MEMBERNAME;
            private String MEMBERUNIQUEID;
            private String MEMBERAVATAR;

            /**
             * The only constructor, so all four values are given together; any of them may be
             * null.
             */
            public Member(String MEMBERGUID, String MEMBERNAME, String MEMBERUNIQUEID, String MEMBERAVATAR) {
                this.MEMBERGUID = MEMBERGUID;
                this.MEMBERNAME = MEMBERNAME;
                this.MEMBERUNIQUEID = MEMBERUNIQUEID;
                this.MEMBERAVATAR = MEMBERAVATAR;
            }

            public String getMEMBERGUID() {
                return MEMBERGUID;
            }

            public void setMEMBERGUID(String MEMBERGUID) {
                this.MEMBERGUID = MEMBERGUID;
            }

            public String getMEMBERNAME() {
                return MEMBERNAME;
            }

            public void setMEMBERNAME(String MEMBERNAME) {
                this.MEMBERNAME = MEMBERNAME;
            }

            public String getMEMBERUNIQUEID() {
                return MEMBERUNIQUEID;
            }

            public void setMEMBERUNIQUEID(String MEMBERUNIQUEID) {
                this.MEMBERUNIQUEID = MEMBERUNIQUEID;
            }

            public String getMEMBERAVATAR() {
                return MEMBERAVATAR;
            }

            public void setMEMBERAVATAR(String MEMBERAVATAR) {
                this.MEMBERAVATAR = MEMBERAVATAR;
            }
        }
    }

}
