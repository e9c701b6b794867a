/*
 * Fetches the signed-in account's details through a Dropbox client on a background thread and
 * passes the result to a callback on the main thread. A DbxException is stored in mException, and
 * when it is set, onPostExecute calls onError instead of onComplete with the null result.
 */
package com.dorvano.myfuellog2.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
    private Exception mException;

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (mException != null)
            mCallback.onError(mException);
        else
            mCallback.onComplete(result);
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
        }
        return null;
    }
}
