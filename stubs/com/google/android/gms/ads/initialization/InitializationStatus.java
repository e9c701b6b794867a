// Stand-in for Google Mobile Ads' InitializationStatus (the served play-services-ads lacks the API the app uses): only the type.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
