/*
 * Moves one Dropbox path to another on a background thread, taking the source and destination as
 * the first two execute arguments. The callback is invoked directly from doInBackground, so it
 * runs on the worker thread rather than the main thread.
 */
package com.dorvano.myfuellog2.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

class RenameFileTask extends AsyncTask<String, Void, Void> {
    private Exception mException;

    public interface Callback {
        void onRenameComplete(boolean successo);

        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    RenameFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        String oggi = params[0];
        String backup = params[1];
        Metadata metadata;
        try {
            metadata = mDbxClient.files().move(oggi, backup);
            System.out.println("Fatto = " + metadata.getName());
            mCallback.onRenameComplete(true);
        } catch (DbxException e) {
            e.printStackTrace();
            // A failed move, for example when the source path does not exist, is reported as
            // onRenameComplete(false); this class never calls onError.
            mCallback.onRenameComplete(false);
        }
        return null;
    }
}
