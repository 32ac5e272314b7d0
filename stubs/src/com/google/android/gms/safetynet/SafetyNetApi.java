// Stand-in for Google Play services' SafetyNet API types.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    final class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
