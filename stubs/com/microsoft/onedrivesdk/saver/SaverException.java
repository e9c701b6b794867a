// Stand-in for the OneDrive saver SDK's SaverException (not served by any registry): a save that did not happen, with its reason.
package com.microsoft.onedrivesdk.saver;

public class SaverException extends Exception {
    private final SaverError errorType;

    public SaverException(SaverError errorType) {
        super(errorType.toString());
        this.errorType = errorType;
    }

    public SaverError getErrorType() { return errorType; }
}
