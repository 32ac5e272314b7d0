/*
 * sendRequest collects the package name, signing-certificate digests and APK digest, stores the
 * nonce and request time, and calls the SafetyNet attest API. The success listener decodes the JWS
 * payload and lets verifyResponse turn it into a result code; the failure listener uses code 12.
 * Code 11 and every failure are retried with exponential backoff on a fresh thread until
 * maxRetryCount is reached, and the final code goes to the callback. The instance fields state and
 * retryCount are shared between the listeners and those retry threads.
 */
package com.galnetra.gb_en;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Requests a SafetyNet attestation and verifies the response.
 */
class SafetyNetVerifier {

    /**
     * Receives the verification code and the raw JWS string, or an empty string when the service
     * call failed.
     */
    public interface ResultCallback2 {

        void onResult(int error, String attestationData);
    }

    private String packageName;

    private String apiKey;

    /**
     * Base64 SHA-256 of the installed APK file, compared with the digest in the response.
     */
    private String apkDigest;

    /**
     * Base64 SHA-256 of each signing certificate, in the order the package manager lists them.
     */
    private List<String> certDigests;

    private byte[] nonce;

    private ResultCallback2 callback;
    /**
     * Request time supplied by the caller; a response timestamp more than 120000 ms after it
     * yields code 10.
     */
    private long requestTimeMillis;

    /**
     * Per-process cache of the APK hash, so the file is read at most once after a successful hash;
     * a null result is not cached, and the next call computes again.
     */
    private static byte[] apkDigestCache;

    private final Random random = new SecureRandom();

    /**
     * 0 before any request, 1 while one is in flight, 2 after a final result was delivered.
     */
    private int state = 0;

    /**
     * Retries made for the current request; it sets the backoff length and is reset to 0 when a
     * final result is delivered.
     */
    private int retryCount = 0;

    /**
     * Holds the last non-empty JWS from a successful call, or an empty string after a failure.
     */
    private String jwsResult;

    /**
     * An empty key only triggers a warning; it is still stored and passed to attest.
     */
    public SafetyNetVerifier(String apiKey) {
        DebugLog.logDebug("MTFPSafetyNet", "MTFPSafetyNet created.");

        if(TextUtils.isEmpty(apiKey))
            DebugLog.logWarn("MTFPSafetyNet", "Google Device Verification Api Key not defined, cannot properly validate safety net response without it. See https://developer.android.com/google/play/safetynet/start.html#verify-compat-check");

        this.apiKey = apiKey;
    }

    /**
     * Returns an empty list when the package is not found, otherwise one Base64 SHA-256 entry per
     * signature; a missing SHA-256 algorithm just skips that entry.
     */
    public static List<String> getCertificateDigests(Context context, String packageName) {

        List<String> certDigests = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return certDigests;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest mMessageDigest = MessageDigest.getInstance("SHA-256");
                mMessageDigest.update(signature.toByteArray());
                String encodedCertificate = Base64.encodeToString(mMessageDigest.digest(), Base64.NO_WRAP);
                certDigests.add(encodedCertificate);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return certDigests;
    }

    /**
     * アプリのAPKファイルのダイジェスト値を取得する。
     */
    public static String getApkDigest(Context context) {
        DebugLog.logDebug("MTFPSafetyNet", "calcApkDigest Start!");

        byte[] mHashed = apkDigestCache;
        if (mHashed == null) {
            DebugLog.logDebug("MTFPSafetyNet", "mHashed Saved!");
            mHashed = computeApkDigest(context);
            apkDigestCache = mHashed;
        }
        DebugLog.logDebug("MTFPSafetyNet", "encodeToString Start!");
        String digest =  Base64.encodeToString(mHashed, Base64.NO_WRAP);
        DebugLog.logDebug("MTFPSafetyNet", "encodeToString End!");
        return digest;
    }

    /**
     * Hashes the APK at getPackageCodePath; any Throwable is printed and yields null.
     */
    private static byte[] computeApkDigest(Context context) {
        String apkPath = context.getPackageCodePath();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(apkPath);
            return digestStream(fileInputStream, "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole stream in 2048-byte chunks so DigestInputStream feeds every byte to the
     * digest, then returns the hash. The finally block closes the source even if a read throws.
     */
    public static byte[] digestStream(
            InputStream source, String algorithm)
            throws IOException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance(algorithm);

        try {
            InputStream str = new DigestInputStream(source, digest);

            // Do full read of source, stream will be calculated on the way
            byte[] data = new byte[2048];
            while (str.read(data) != -1) {
                // Calculating hash whilst shuffling through the bytes of the stream
            }
            str.close();
        } finally {
            source.close();
        }

        return digest.digest();
    }

    /**
     * Checks an attestation response against this app.
     * Returns 1 for an untrusted device, 2 for a mismatching app, 3 for both,
     * 5 on success, 10 for a wrong nonce or an expired timestamp and 11 for
     * a missing or failed response.
     */
    private int verifyResponse(SafetyNetResponse response) {

        if (response == null) {

            DebugLog.logError("MTFPSafetyNet", "MTFPSafetyNetResponse is null.");
        } else {

            if (response.getAdvice() != null) {

                DebugLog.logError("MTFPSafetyNet", "MTFPSafetyNetResponse advice = " + response.getAdvice());
            }
            if (response.getError() == null) {

                // The device is trusted only if both the CTS profile and basic integrity match.
                boolean deviceIntegrity = true;
                if(!response.isCtsProfileMatch() || !response.isBasicIntegrity()) {

                    deviceIntegrity = false;
                    DebugLog.logError("MTFPSafetyNet",
                            "invalid device, isCtsProfileMatch = " + response.isCtsProfileMatch() + ", isBasicIntegrity = " + response.isBasicIntegrity());
                }

                boolean isValidName = true;
                if (!packageName.equalsIgnoreCase(response.getPackageName())) {

                    isValidName = false;
                    DebugLog.logError("MTFPSafetyNet", "invalid packageName, expected = \"" + packageName + "\"");
                    DebugLog.logError("MTFPSafetyNet", "invalid packageName, response = \"" + response.getPackageName() + "\"");
                }

                boolean isValidCert = true;
                // The comparison is element by element and order-sensitive, so the same
                // certificates listed in another order count as a mismatch.
                if (!Arrays.equals(certDigests.toArray(), response.getApkCertificateDigests())) {

                    isValidCert = false;
                    DebugLog.logError("MTFPSafetyNet", "invalid apkCertificateDigest, local/expected = " + Arrays.asList(certDigests));
                    DebugLog.logError("MTFPSafetyNet", "invalid apkCertificateDigest, response = " +Arrays.asList(response.getApkCertificateDigests()));
                }

                boolean isValidPackage = true;
                if (!apkDigest.equals(response.getApkDigest())) {

                    isValidPackage = false;
                    DebugLog.logError("MTFPSafetyNet", "invalid ApkDigest, local/expected = \"" + apkDigest + "\"");
                    DebugLog.logError("MTFPSafetyNet", "invalid ApkDigest, response = \"" + response.getApkDigest() + "\"");
                }

                if (!deviceIntegrity) {
                    if (!isValidName || !isValidCert || !isValidPackage) {
                        return 3;
                    } else {
                        return 1;
                    }
                } else if (!isValidName || !isValidCert || !isValidPackage) {
                    return 2;
                }

                // Base64.DEFAULT ends its output with a newline; trim removes it so the string can
                // match the response's nonce.
                String nonce = Base64.encodeToString(this.nonce, Base64.DEFAULT) ;
                nonce = nonce.trim();
                if(!nonce.equals(response.getNonce())) {

                    DebugLog.logError("MTFPSafetyNet", "invalid nonce, expected = \"" + nonce + "\"");
                    DebugLog.logError("MTFPSafetyNet", "invalid nonce, response   = \"" + response.getNonce() + "\"");

                } else {

                    long timeSpanMillis = 120000;
                    long durationMillis = response.getTimestampMs() - requestTimeMillis;
                    if (durationMillis <= timeSpanMillis) {

                        return 5;
                    } else {

                        DebugLog.logError("MTFPSafetyNet", "Duration calculated from the timestamp of " +
                                        "response \"" + durationMillis + " \" exceeds permitted " +
                                        "duration of \"" + timeSpanMillis + "\"");
                    }
                }
                return 10;
            } else {

                DebugLog.logError("MTFPSafetyNet", "MTFPSafetyNetResponse error = " + response.getError());
            }
        }
        return 11;
    }

    /**
     * Returns 1 at once while a request is in flight; otherwise it returns 0 after dispatching,
     * and the real outcome arrives later through the callback. Retries reuse the same nonce and
     * requestTimeMillis, so the 120000 ms window keeps counting from the original request time,
     * including backoff waits.
     */
    public int sendRequest(final Context context, ResultCallback2 callback_, final int maxRetryCount, final long requestTimeMillis, final byte[] nonce) {
        DebugLog.logDebug("MTFPSafetyNet", "sendSafetyNetRequest called.");

        // State 1: a request is already in progress.
        if (state == 1) {
            DebugLog.logError("MTFPSafetyNet", "SafetyNetAPI request failed. state error.");
            return 1;
        }

        callback = callback_;
        packageName = context.getPackageName();
        // Certificate digests are recomputed on every call, while the APK digest comes from the
        // static cache.
        certDigests = getCertificateDigests(context, packageName); // SHA-256 digest
        DebugLog.logDebug("MTFPSafetyNet", "apkCertificateDigests:" + certDigests);
        apkDigest = getApkDigest(context);
        DebugLog.logDebug("MTFPSafetyNet", "apkDigest:" + apkDigest);

        state = 1;
        this.requestTimeMillis = requestTimeMillis;
        this.nonce = nonce;

        SafetyNet.getClient(context).attest(this.nonce, apiKey)
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                        // Indicates communication with the service was successful.

                        int verificationError;

                        String result = attestationResponse.getJwsResult();
                        DebugLog.logDebug("MTFPSafetyNet", "Success! SafetyNet result:\n" + result + "\n");
                        if (!TextUtils.isEmpty(result)) {
                            jwsResult = result;
                        }

                        SafetyNetResponse response = parseResponse(result);
                        verificationError = verifyResponse(response);

                        // Only code 11, meaning no usable response or a response carrying an
                        // error, is retried; codes 1, 2, 3, 5 and 10 go straight to the callback.
                        if (verificationError == 11 && retryCount < maxRetryCount) {

                            // The listeners run on the main thread, so the wait and the retry go to
                            // a thread of their own.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The first retry waits 1000–1999 ms; the wait doubles with
                                    // each retry, up to 32000–32999 ms from the sixth retry on.
                                    sleepBeforeRetry(retryCount);
                                    // Resetting state to 0 lets the recursive sendRequest pass its
                                    // in-progress guard.
                                    state = 0;
                                    retryCount++;
                                    DebugLog.logDebug("MTFPSafetyNet", "Retry! SafetyNet Verification (" + retryCount + "/" + maxRetryCount + ")");
                                    sendRequest(context, callback, maxRetryCount, requestTimeMillis, nonce);
                                }
                            }).start();
                        } else {

                            // Final outcome: the request is marked finished and retryCount is
                            // reset before the callback, so a new request starts with no retries
                            // counted.
                            state = 2;
                            retryCount = 0;
                            callback.onResult(verificationError, result);
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // An error occurred while communicating with the service.
                        int verificationError;

                        jwsResult = "";

                        String errorMessage;
                        if (e instanceof ApiException) {
                            // An error with the Google Play Services API contains some
                            // additional details.
                            ApiException apiException = (ApiException) e;

                            // Both branches report code 12; only the message text differs.
                            verificationError = 12;
                            errorMessage = "Error: " +
                                    CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " +
                                    e.getMessage();
                        } else {
                            // A different, unknown type of error occurred.
                            verificationError = 12;
                            errorMessage = "ERROR! " + e.getMessage();
                        }


                        // Unlike the success path, every failure is retried while retries remain.
                        if (retryCount < maxRetryCount) {

                            // The listeners run on the main thread, so the wait and the retry go to
                            // a thread of their own.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sleepBeforeRetry(retryCount);
                                    state = 0;
                                    retryCount++;
                                    DebugLog.logDebug("MTFPSafetyNet", "Retry! SafetyNet Verification (" + retryCount + "/" + maxRetryCount + ")");
                                    sendRequest(context, callback, maxRetryCount, requestTimeMillis, nonce);
                                }
                            }).start();
                        } else {

                            state = 2;
                            retryCount = 0;
                            // No JWS exists on this path, so the callback receives an empty
                            // string.
                            callback.onResult(verificationError, "");
                        }
                    }
                });

        return 0;
    }

    private void sleepBeforeRetry(int retryCount) {

        // Waits 2^min(retryCount, 5) seconds plus up to 999 ms of random jitter; retryCount 3
        // gives 8000–8999 ms.
        long sleepInterval = (long)Math.pow(2, Math.min(retryCount, 5)) * 1000;
        sleepInterval += random.nextInt(1000);

        DebugLog.logDebug("MTFPSafetyNet", "Retry! SafetyNet Sleep(" + sleepInterval + ")");
        try {

            // An interrupt ends the wait early, and the retry then goes ahead at once.
            Thread.sleep(sleepInterval);
        } catch (InterruptedException e) {

            // no op
        }
    }

    /**
     * Parse SafetyNet response.
     */
    private SafetyNetResponse parseResponse(String result) {

        // A JWS is three dot-separated Base64 parts; any other count returns null, which
        // verifyResponse turns into code 11.
        String[] chunks = result.split("\\.");

        // The payload is the second part of the JWS.
        if (chunks.length == 3) {

            return SafetyNetResponse.parse(new String(Base64.decode(chunks[1], Base64.DEFAULT)));
    	}

        return null;
    }
}
