// Stand-in for the OneDrive picker SDK's LinkType (not served by any registry): the kind of link the picker returns.
package com.microsoft.onedrivesdk.picker;

public enum LinkType { DownloadLink }
