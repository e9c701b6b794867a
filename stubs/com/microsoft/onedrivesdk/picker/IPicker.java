// Stand-in for the OneDrive picker SDK's IPicker (not served by any registry).
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public interface IPicker {
    void setRequestCode(int requestCode);

    void startPicking(Activity activity, LinkType linkType);

    IPickerResult getPickerResult(int requestCode, int resultCode, Intent data);
}
