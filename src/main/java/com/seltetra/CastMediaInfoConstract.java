/*
 * Declares the callbacks a caller implements to supply the current CastMediaInfo, either returned
 * directly or delivered later through AyncMediaInfoCallback.
 */
package com.seltetra;

public class CastMediaInfoConstract {

    public interface AyncMediaInfoCallback {
        public void onResponseCastMediaInfo(CastMediaInfo mediaInfo);
    }
    public interface CastMediaInfoCallback {

        public boolean isSyncPlayingInfo();
        public CastMediaInfo getSyncCastMediaInfo();
        public void getASyncCastMediaInfo(AyncMediaInfoCallback callback);
    }
}
