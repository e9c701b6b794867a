// Stand-in for Google Mobile Ads' RequestConfiguration (the served play-services-ads lacks the API the app uses): the app builds one with its test device ids; with no ads SDK nothing reads them.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
