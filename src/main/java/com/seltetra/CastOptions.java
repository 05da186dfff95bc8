/*
 * Carries the receiver application id; the private constructor means instances come only from
 * Builder.build.
 */
package com.seltetra;

public class CastOptions {

    private CastOptions() {

    }
    public String appId;

    /**
     * Builder for configuring and constructing a CastOptions object.
     */
    public static class Builder {

        CastOptions mCastOptions;
        String mAppId;

        public Builder() {

        }

        public Builder setReceiverApplicationId(String applicationId) {
            mAppId = applicationId;
            return this;
        }


        /**
         * Each call creates a new CastOptions holding the current mAppId, which is null if
         * setReceiverApplicationId was never called.
         */
        public CastOptions build() {
            mCastOptions = new CastOptions();
            mCastOptions.appId = mAppId;
            return mCastOptions;
        }
    }
}
