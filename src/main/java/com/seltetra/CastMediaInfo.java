/*
 * Serializable record describing one media item to cast: play and raw URLs, title, author and
 * cover details, content identifiers and type, plus the fbToken, userName and userPsw strings. The
 * nested Builder fills most fields fluently. extension, picUrl and resolution have no setter, so
 * they are set only by assigning the public fields directly.
 */
package com.seltetra;

import java.io.Serializable;

public class CastMediaInfo implements Serializable {

    public String name;
    public String author;
    public String authorAvater;
    public String coverUrl;
    public String realUrl;
    public String rawUrl;
    public String contentID;
    public String userName;
    public String userPsw;
    public String contentType;
    public String fbToken;
    public String extension;
    public String picUrl;
    public String resolution;
    /**
     * Stays false unless setNew(true) is called.
     */
    public boolean isNew;

    /**
     * The constructor creates a single CastMediaInfo, and each setter writes into it and returns
     * this. build hands back that same object, not a copy, so setters called after build still
     * change it, and two build calls return the same instance.
     */
    public static class Builder {
        CastMediaInfo mMediaInfo  ;

        public Builder() {
            mMediaInfo = new CastMediaInfo();
        }

        /**
         * The play URL goes into realUrl; rawUrl is only set by setRawUrl.
         */
        public Builder setPlayUrl(String url) {
            mMediaInfo.realUrl = url;
            return this;
        }

        public Builder setVideoName(String title) {
            mMediaInfo.name = title;
            return this;
        }

        public Builder setVideoAuthorName(String name) {
            mMediaInfo.author = name;
            return this;
        }

        public Builder setVideoAvater(String url) {
            mMediaInfo.authorAvater = url;
            return this;
        }

        public Builder setVideoCover(String url) {
            mMediaInfo.coverUrl = url;
            return this;
        }

        public Builder setRawUrl(String url) {
            mMediaInfo.rawUrl = url;
            return this;
        }

        public Builder setContentID(String contentID) {
            mMediaInfo.contentID = contentID;
            return this;
        }

        public Builder setContentType(String type) {
            mMediaInfo.contentType = type;
            return this;
        }

        public Builder setFBToken(String fbToken) {
            mMediaInfo.fbToken = fbToken;
            return this;
        }

        public Builder setUName(String userName){
            mMediaInfo.userName = userName;
            return this;
        }

        public Builder setUPsw(String userPsw) {
            mMediaInfo.userPsw = userPsw;
            return this;
        }

        public Builder setNew(boolean isNew) {
            mMediaInfo.isNew = isNew;
            return this;
        }

        public CastMediaInfo build() {
            return mMediaInfo;
        }

    }

}
