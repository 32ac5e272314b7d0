// Stand-in for Google Play services' SafetyNet attestation (not served; the Play services app
// can't run here). It answers with a real JWS, signed by a key of this process, whose payload it
// computes from the request and from what the device reports when it answers. It reports the
// device as not certified, unless a test's own call says otherwise.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

public final class SafetyNet {
    private static boolean certified;
    private static String error;
    private static ApiException failure;
    private static KeyPair key;

    private SafetyNet() {
    }

    /** For tests: whether the device passes the CTS profile and basic integrity checks. */
    public static void setDeviceCertified(boolean deviceCertified) {
        certified = deviceCertified;
    }

    /** For tests: an error that the attestation payload reports, or null. */
    public static void setError(String attestationError) {
        error = attestationError;
    }

    /** For tests: the exception every call fails with, or null. */
    public static void setFailure(ApiException e) {
        failure = e;
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }

    public static final class SafetyNetClient {
        private final Context context;

        SafetyNetClient(Context context) {
            this.context = context;
        }

        public Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, String apiKey) {
            return new Task<>(() -> {
                if (failure != null) {
                    throw failure;
                }
                return new SafetyNetApi.AttestationResponse(jws(payload(nonce)));
            });
        }

        private JSONObject payload(byte[] nonce) throws Exception {
            JSONObject payload = new JSONObject();
            payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            payload.put("timestampMs", System.currentTimeMillis());
            payload.put("apkPackageName", context.getPackageName());
            try (InputStream apk = new FileInputStream(context.getPackageCodePath())) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                for (int n; (n = apk.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
                payload.put("apkDigestSha256", Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
            }
            JSONArray certs = new JSONArray();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                certs.put(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
            }
            payload.put("apkCertificateDigestSha256", certs);
            payload.put("ctsProfileMatch", certified);
            payload.put("basicIntegrity", certified);
            if (!certified) {
                payload.put("advice", "RESTORE_TO_FACTORY_ROM");
            }
            if (error != null) {
                payload.put("error", error);
            }
            return payload;
        }
    }

    private static synchronized String jws(JSONObject payload) throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        }
        String signed = encode("{\"alg\":\"RS256\"}") + "." + encode(payload.toString());
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
