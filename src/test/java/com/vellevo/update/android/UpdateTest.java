/*
 * Tests run UpdateActivity against an UpdateServer inside the test process on port 8572. One
 * server serves every test in the class. Before each test, the server's served bytes are reset and
 * AppHelper.updateConfig points at the server with a client that trusts its generated key.
 * checkAndDownload drives each test: it waits for the check answer, optionally leaves a partial
 * file, then clicks the update button.
 */
package com.vellevo.update.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.activation.DeviceIdentity;
import app.pdf.AppHelper;
import app.session.PendingSession;
import app.session.UpdateClient;
import server.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UpdateActivity against the update-server stand-in, whose signing key the test trusts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Started once before the class's tests and stopped after them.
     */
    static UpdateServer standIn;
    /**
     * 36 ASCII bytes repeated 6000 times gives 216,000 bytes.
     */
    static final byte[] RELEASE = "a release package from the stand-in\n".repeat(6000).getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new UpdateServer(8572, RELEASE);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.http.stop(0);
    }

    @Before
    public void trustStandIn() {
        // Restores the bytes that refusesAReleaseWhoseHashDoesNotMatch swaps out; JUnit does not
        // fix test order.
        standIn.served = RELEASE;
        AppHelper.updateConfig = new UpdateClient("http://127.0.0.1:8572", UpdateClient.parseKeys(standIn.keysSetting()), "pdf");
    }

    /**
     * Polls for up to 400 × 25 ms, about ten seconds, and returns quietly on timeout, leaving the
     * failure to the caller's assertions.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static UpdateActivity checkAndDownload(File partAlreadyThere) throws Exception {
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(() -> a.updateInfo != null);
        // The update button is the second-to-last child of the activity's layout.
        View update = a.layout.getChildAt(a.layout.getChildCount() - 2);
        assertEquals("Update now", ((Button) update).getText().toString());
        if (partAlreadyThere != null) {
            partAlreadyThere.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(partAlreadyThere)) {
                // A third of the release, 72,000 bytes, lets the download resume with "Range:
                // bytes=72000-". The server answers that with 206 and the remaining bytes.
                out.write(Arrays.copyOf(RELEASE, RELEASE.length / 3));
            }
        }
        update.performClick();
        await(() -> !a.installStarted);
        return a;
    }

    @Test
    public void resumesTheDownloadChecksItAndHandsItToTheInstaller() throws Exception {
        // With a licence file present the check carries its code and this device's components.
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // The licence file whose token buildUpdateRequest must carry.
        Files.write(new File(c.getFilesDir(), "license.axl").toPath(), "AXL1.code\n".getBytes(StandardCharsets.UTF_8));
        PendingSession request = AppHelper.buildUpdateRequest(c);
        assertEquals("AXL1.code", request.licenseToken);
        assertEquals(DeviceIdentity.identities(c, "pdf"), request.fingerprints);
        // The server offers one version code above the caller's. The test expects the finished
        // file as 2.apk, with the partial download beside it as 2.apk.part.
        File apk = new File(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "vellevo-update"), "2.apk");
        UpdateActivity a = checkAndDownload(new File(apk.getPath() + ".part"));
        // The package went into an installer session, whose outcome reached InstallReceiver:
        // Robolectric's installer answers without a status, which the receiver reads as failure.
        await(() -> a.messageView.getText().toString().startsWith("The install failed"));
        assertEquals(PackageInstaller.STATUS_FAILURE, UpdateActivity.status);
        // The pre-written third joined with the 206 tail must equal the whole release.
        assertArrayEquals(RELEASE, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void refusesAReleaseWhoseHashDoesNotMatch() throws Exception {
        byte[] tampered = RELEASE.clone();
        // Flips one bit, so the size still matches what /check announced but the SHA-256 does not.
        tampered[100] ^= 1;
        standIn.served = tampered;
        UpdateActivity a = checkAndDownload(null);
        assertEquals("The downloaded file failed the check and was deleted. Try again.", a.messageView.getText().toString());
        // The rejected file must be gone from the cache.
        assertFalse(new File(a.getCacheDir(), "vellevo-update/2.apk").exists());
    }
}
