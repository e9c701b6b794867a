// Stand-in for the OneDrive saver SDK's SaverError (not served by any registry): why a save did not happen.
package com.microsoft.onedrivesdk.saver;

public enum SaverError { Cancelled, Unknown }
