package com.dorvano.myfuellog2.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the Dropbox file params[0] into the given subfolder of the app's external files
 * folder (which must exist), under the same name; a local file of that name is replaced. The callback runs on the
 * main thread: onDownloadComplete with the local file, or onError with the exception.
 */
class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final String mCartella;
    private final Callback mCallback;
    private Exception mException;

    /**
     * cartella is the subfolder, e.g. "photos" for &lt;external files&gt;/photos.
     */
    DownloadFileTask(Context context, DbxClientV2 dbxClient, String cartella, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCartella = cartella;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        File path = new File(mContext.getExternalFilesDir(null), mCartella);
        File file = new File(path, metadata.getName());
        try {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
            }
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
