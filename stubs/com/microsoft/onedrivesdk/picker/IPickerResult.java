// Stand-in for the OneDrive picker SDK's IPickerResult (not served by any registry): the picked file's name and link.
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public interface IPickerResult {
    String getName();

    Uri getLink();
}
