// Stand-in for the OneDrive saver SDK's ISaver (not served by any registry).
package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public interface ISaver {
    void setRequestCode(int requestCode);

    void startSaving(Activity activity, String filename, Uri fileUri);

    boolean handleSave(int requestCode, int resultCode, Intent data) throws SaverException;
}
