/*
 * Turns the decoded payload of a SafetyNet attestation JWS into a read-only value: parse reads
 * each known JSON field once into the private fields, and the getters hand those stored values
 * back as they are. A key that is missing from the JSON does not fail the parse. It leaves its
 * field null, zero, false or an empty array, so callers must treat those defaults as "not
 * reported".
 */
package com.galnetra.gb_en;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation JWS.
 */
class SafetyNetResponse {
    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    private String apkDigestSha256;
    private String[] apkCertificateDigestSha256;
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;
    private String advice;
    private String error;

    /**
     * Returns null when the payload is not a JSON object.
     */
    public static SafetyNetResponse parse(String decodedJWTPayload) {
        try {
            JSONObject root = new JSONObject(decodedJWTPayload);
            SafetyNetResponse response = new SafetyNetResponse();
            // optString with a null fallback keeps an absent key as null rather than the empty
            // string that the one-argument form would return.
            response.nonce = root.optString("nonce", null);
            // An absent or non-numeric timestampMs reads as 0.
            response.timestampMs = root.optLong("timestampMs");
            response.apkPackageName = root.optString("apkPackageName", null);
            response.apkDigestSha256 = root.optString("apkDigestSha256", null);
            JSONArray certs = root.optJSONArray("apkCertificateDigestSha256");
            // A missing array gives a zero-length digest array rather than null, so callers can
            // loop over it without a null check; with length 0 the loop below never touches the
            // null certs.
            response.apkCertificateDigestSha256 = new String[certs == null ? 0 : certs.length()];
            for (int i = 0; i < response.apkCertificateDigestSha256.length; i++) {
                // getString throws JSONException on a null element, which the catch below turns
                // into a null result for the whole parse.
                response.apkCertificateDigestSha256[i] = certs.getString(i);
            }
            // optBoolean reads an absent key as false, so a payload without these verdicts counts
            // as failing both checks.
            response.ctsProfileMatch = root.optBoolean("ctsProfileMatch");
            response.basicIntegrity = root.optBoolean("basicIntegrity");
            response.advice = root.optString("advice", null);
            response.error = root.optString("error", null);
            return response;
        } catch (JSONException e) {
            DebugLog.logError("MTFPSafetyNet", "problem parsing decodedJWTPayload: " + e.getMessage());
            return null;
        }
    }

    public String getNonce() {
        return nonce;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getPackageName() {
        return apkPackageName;
    }

    public String getApkDigest() {
        return apkDigestSha256;
    }

    /**
     * Returns the stored array itself, so a change a caller makes to it is seen by this object.
     */
    public String[] getApkCertificateDigests() {
        return apkCertificateDigestSha256;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return basicIntegrity;
    }

    public String getAdvice() {
        return advice;
    }

    public String getError() {
        return error;
    }
}
