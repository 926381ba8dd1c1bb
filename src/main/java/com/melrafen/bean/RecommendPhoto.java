/*
 * Models a reply that returns recommended photos: an integer value, a string error message and one
 * ResultEntity holding a type string and a list of PhotolistEntity entries. Each entry stores
 * twelve string fields, among them the photo's url, counts, a hide flag and the posting member's
 * name and avatar. Every type implements Serializable, so the whole tree can be serialized.
 * Nothing converts or validates a field; every getter returns the stored value unchanged, and any
 * unset field is null.
 */
package com.melrafen.bean;

import java.io.Serializable;
import java.util.List;

public class RecommendPhoto implements Serializable{

    private int value;
    private String errormessage;
    /**
     * Null until setResult is called, so getResult().getPhotolist() throws NullPointerException on
     * a reply that carried no result.
     */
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

    public static class ResultEntity implements Serializable{

        /**
         * Kept as free text; nothing in this class restricts which values it can hold.
         */
        private String type;
        /**
         * The getter returns this same list, so adding or removing entries through it changes this
         * object.
         */
        private List<PhotolistEntity> photolist;

        public void setType(String type) {
            this.type = type;
        }
        public void setPhotolist(List<PhotolistEntity> photolist) {
            this.photolist = photolist;
        }

        public String getType() {
            return type;
        }

        public List<PhotolistEntity> getPhotolist() {
            return photolist;
        }

        /**
         * Serializable because it is held inside photolist, which is serialized along with
         * ResultEntity.
         */
        public static class PhotolistEntity implements Serializable{

            private String guid;
            private String url;
            /**
             * A String flag, compared as text rather than as a boolean.
             */
            private String ishide;
            private String addtime;
            private String shotpart;
            /**
             * Counts are stored as Strings, so arithmetic needs parsing first; Integer.parseInt
             * throws NumberFormatException when the text is null or not numeric.
             */
            private String commentnum;
            private String goodsnum;
            private String memberguidnode;
            private String membername;
            private String memberavatar;
            /**
             * Stored apart from memberavatar and kept only as text.
             */
            private String memberavatarversion;
            private String comment;

            public void setGuid(String guid) {
                this.guid = guid;
            }
            public void setUrl(String url) {
                this.url = url;
            }

            public void setIshide(String ishide) {
                this.ishide = ishide;
            }

            public void setAddtime(String addtime) {
                this.addtime = addtime;
            }

            public void setShotpart(String shotpart) {
                this.shotpart = shotpart;
            }

            public void setCommentnum(String commentnum) {
                this.commentnum = commentnum;
            }

            public void setGoodsnum(String goodsnum) {
                this.goodsnum = goodsnum;
            }

            public void setMemberguidnode(String memberguidnode) {
                this.memberguidnode = memberguidnode;
            }

            public void setMembername(String membername) {
                this.membername = membername;
            }

            public void setMemberavatar(String memberavatar) {
                this.memberavatar = memberavatar;
            }

            public void setMemberavatarversion(String memberavatarversion) {
                this.memberavatarversion = memberavatarversion;
            }
            public void setComment(String comment) {
                this.comment = comment;
            }

            /**
             * Like every getter in this class, it returns the field exactly as it was set, or
             * null.
             */
            public String getGuid() {
                return guid;
            }

            public String getUrl() {
                return url;
            }

            public String getIshide() {
                return ishide;
            }

            public String getAddtime() {
                return addtime;
            }

            public String getShotpart() {
                return shotpart;
            }

            public String getCommentnum() {
                return commentnum;
            }

            public String getGoodsnum() {
                return goodsnum;
            }

            public String getMemberguidnode() {
                return memberguidnode;
            }

            public String getMembername() {
                return membername;
            }

            public String getMemberavatar() {
                return memberavatar;
            }

            public String getMemberavatarversion() {
                return memberavatarversion;
            }

            public String getComment() {
                return comment;
            }
        }
    }
}
