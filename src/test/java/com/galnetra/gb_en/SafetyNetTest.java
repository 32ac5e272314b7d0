/*
 * Tests the SafetyNet request path through BootActivity.requestSafetyNet, which answers Engine
 * through safetyNetRequestCallback, and through SafetyNetVerifier, whose results the test
 * collects. SafetyNet's certified flag, error and failure are set per test and reset after each
 * one. Setup signs the installed package. verify sends a request and then changes the signature
 * before the answer is processed, so the certificate can differ between request and answer.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;

import engine.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetTest {
    /**
     * The nonce goes out with each request and is expected back, Base64 encoded, in the
     * attestation payload.
     */
    private static final byte[] NONCE = "nonce-0123456789".getBytes();
    private BootActivity activity;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        // An installed app is signed.
        sign("c0ffee");
        Engine.clear();
    }

    private void sign(String certificate) {
        // Replacing the signatures in Robolectric's package info changes what the app reads as its
        // own signing certificate.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature(certificate) };
    }

    @After
    public void resetStandIn() {
        SafetyNet.setDeviceCertified(false);
        SafetyNet.setError(null);
        SafetyNet.setFailure(null);
    }

    /** The device may report other certificates by the time it answers. */
    private int verify(long requestTimeMillis, String certificateWhenAnswering) {
        // The request is sent before the signature changes. The answer is only checked when the
        // looper idles, after the change.
        new SafetyNetVerifier("api-key").sendRequest(activity, (error, jws) -> results.add(error), 0, requestTimeMillis, NONCE);
        sign(certificateWhenAnswering);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest result, since results keeps growing across calls in a test.
        return results.get(results.size() - 1);
    }

    @Test
    public void uncertifiedDeviceIsReportedToTheEngineWithItsAttestation() throws Exception {
        assertEquals(0, activity.requestSafetyNet("api-key", 0, NONCE));
        // A second request while the first is pending returns 1 instead of 0.
        assertEquals(1, activity.requestSafetyNet("api-key", 0, NONCE));
        shadowOf(Looper.getMainLooper()).idle();

        List<Engine.Call> calls = Engine.calls();
        // The two calls produce only one callback, so the refused second request sent nothing.
        assertEquals(1, calls.size());
        assertEquals("safetyNetRequestCallback", calls.get(0).name);
        assertEquals(1, calls.get(0).args[0]);
        // The attestation is a JWS, and its second dot-separated part is the Base64 payload
        // checked below.
        String[] jws = ((String) calls.get(0).args[1]).split("\\.");
        JSONObject payload = new JSONObject(new String(Base64.decode(jws[1], Base64.DEFAULT)));
        assertEquals(Base64.encodeToString(NONCE, Base64.NO_WRAP), payload.getString("nonce"));
        assertEquals("com.galnetra.gb_en", payload.getString("apkPackageName"));
        assertFalse(payload.getBoolean("ctsProfileMatch"));

        // Once the callback has run, a new request is accepted with 0 again.
        assertEquals(0, activity.requestSafetyNet("api-key", 0, NONCE));
    }

    @Test
    public void responseIsCheckedAgainstThisAppAndTheRequest() {
        SafetyNet.setDeviceCertified(true);
        assertEquals(0, activity.requestSafetyNet("api-key", 0, NONCE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, Engine.calls().get(0).args[0]);

        // The device's clock, which the app and the service both read.
        long now = ShadowSystem.currentTimeMillis();
        // A request timestamped 200000 ms in the past gives 10, a changed certificate gives 2, and
        // an uncertified device gives 3.
        assertEquals(10, verify(now - 200000, "c0ffee"));
        assertEquals(2, verify(now, "0badc0de"));
        SafetyNet.setDeviceCertified(false);
        assertEquals(3, verify(now, "c0ffee"));
    }

    /** The retry waits on a thread of its own, so the main looper keeps running meanwhile. */
    private void awaitResults(int count) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, results.size());
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void failuresAreRetriedThenReported() throws Exception {
        SafetyNet.setError("internal_error");
        // With one retry, an error string is expected to end in 11 once retries run out.
        new SafetyNetVerifier("api-key").sendRequest(activity, (error, jws) -> results.add(error), 1, System.currentTimeMillis(), NONCE);
        awaitResults(1);
        assertEquals(11, (int) results.get(0));

        SafetyNet.setError(null);
        // An ApiException with status 7 is expected to end in 12 instead.
        SafetyNet.setFailure(new ApiException(new Status(7)));
        new SafetyNetVerifier("api-key").sendRequest(activity, (error, jws) -> results.add(error), 1, System.currentTimeMillis(), NONCE);
        awaitResults(2);
        assertEquals(12, (int) results.get(1));
    }
}
