/*
 * Uploads one local file to a Dropbox folder on a background thread and reports the outcome to a
 * callback on the main thread. execute takes the local file path and the remote folder, and the
 * remote name is the folder, a slash and the local file name. For example, /save with
 * save/rif2.json gives /save/rif2.json.
 */
package com.dorvano.myfuellog2.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        // A Dropbox or I/O failure arrives with its exception; a null result without one still
        // goes to onError, with a null argument.
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        String pathFile = params[0];
        File localFile = new File(pathFile);
        String path = params[1];
        String nomeFile = localFile.getName();

        try (InputStream inputStream = new FileInputStream(localFile)) {
            // OVERWRITE replaces an existing remote file of the same name instead of failing;
            // try-with-resources closes the stream either way.
            return mDbxClient.files().uploadBuilder(path + "/" + nomeFile).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            mException = e;
        }
        return null;
    }
}
