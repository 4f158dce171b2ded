// Stand-in for Google Mobile Ads' MediationAdRequest (not served here).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
