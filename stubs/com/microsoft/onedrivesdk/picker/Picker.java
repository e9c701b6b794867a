// Stand-in for the OneDrive picker SDK's Picker (not served by any registry): there is no OneDrive picker, so picking opens nothing and no file is ever picked.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public final class Picker implements IPicker {
    private Picker() {
    }

    public static IPicker createPicker(String appId) {
        return new Picker();
    }

    @Override
    public void setRequestCode(int requestCode) {
    }

    @Override
    public void startPicking(Activity activity, LinkType linkType) {
    }

    @Override
    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        return null;
    }
}
