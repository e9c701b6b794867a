package com.dorvano.myfuellog2.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Keeps the one Dropbox client of the app, built for the stored access token.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;
    private static String sAccessToken;

    /**
     * Builds the client for this token; the same token keeps the client already built. A null
     * token (not connected) leaves no client, so getClient() returns null.
     */
    public static synchronized void init(String accessToken) {
        if (accessToken == null) {
            sDbxClient = null;
            sAccessToken = null;
            return;
        }
        if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("myfuellog2").build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sAccessToken = accessToken;
        }
    }

    public static synchronized DbxClientV2 getClient() {
        return sDbxClient;
    }
}
