// Stand-in for the OneDrive saver SDK's Saver (not served by any registry): there is no OneDrive saver, so saving opens nothing and a result always reports that nothing was saved.
package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class Saver implements ISaver {
    private Saver() {
    }

    public static ISaver createSaver(String appId) {
        return new Saver();
    }

    @Override
    public void setRequestCode(int requestCode) {
    }

    @Override
    public void startSaving(Activity activity, String filename, Uri fileUri) {
    }

    @Override
    public boolean handleSave(int requestCode, int resultCode, Intent data) throws SaverException {
        throw new SaverException(resultCode == Activity.RESULT_CANCELED ? SaverError.Cancelled : SaverError.Unknown);
    }
}
