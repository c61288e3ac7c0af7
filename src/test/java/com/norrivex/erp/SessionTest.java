package com.norrivex.erp;

import static com.norrivex.erp.MainActivityTest.call;
import static com.norrivex.erp.MainActivityTest.field;
import static com.norrivex.erp.MainActivityTest.launch;
import static com.norrivex.erp.MainActivityTest.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Mode 0 is MODE_PRIVATE. This is the file the app writes, so the test can read back and
     * preset what it stores.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("erp_session", 0);

    @Before
    public void phoneHasKeyStore() {
        // MainActivity needs the AndroidKeyStore provider when it starts. install() adds it only
        // if missing, so calling it before every test adds it once.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void tokenIsKeptEncryptedAndDeviceIdStaysTheSame() {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        MainActivity activity = controller.get();
        call(activity, "AndroidSession", "saveToken", "tok-Ωmega-42");
        assertEquals("tok-Ωmega-42", call(activity, "AndroidSession", "getDeviceToken"));
        // The stored value must be non-empty yet hold neither the token's text nor its plain
        // NO_WRAP (flag 2) Base64 form, so the token is not merely encoded.
        String stored = prefs.getString("device_token", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("tok"));
        assertNotEquals(android.util.Base64.encodeToString("tok-Ωmega-42".getBytes(), 2), stored);

        // Clearing and saving null both read back as the empty string, not null.
        call(activity, "AndroidSession", "clearToken");
        assertEquals("", call(activity, "AndroidSession", "getDeviceToken"));
        call(activity, "AndroidSession", "saveToken", (Object) null);
        assertEquals("", call(activity, "AndroidSession", "getDeviceToken"));

        String id = (String) call(activity, "AndroidSession", "getDeviceId");
        // Round-tripping through UUID.fromString proves the id is a canonical lowercase UUID
        // string.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, call(activity, "AndroidSession", "getDeviceId"));
        // recreate() builds a new activity; since the id stays equal, it is persisted rather than
        // held by the activity.
        controller.recreate();
        assertEquals(id, call(controller.get(), "AndroidSession", "getDeviceId"));
    }

    private static View lock(MainActivity activity) {
        return field(activity, "lockView");
    }

    private static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @Test
    public void biometricSwitchPersistsAndLocksUntilAFingerprintMatches() {
        MainActivity first = launch(launcherIntent()).get();
        call(first, "AndroidSession", "setBiometricEnabled", true);
        assertEquals(true, call(first, "AndroidSession", "getBiometricEnabled"));
        // Turning the switch on does not lock the running activity; lockView stays null here.
        assertEquals(null, lock(first));

        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        // A new launch, with hardware present and one enrolled print, reads the saved switch and
        // shows the lock.
        ActivityController<MainActivity> controller = launch(launcherIntent());
        MainActivity activity = controller.get();
        assertEquals(true, call(activity, "AndroidSession", "getBiometricEnabled"));
        assertEquals(View.VISIBLE, lock(activity).getVisibility());
        // A failed match keeps the lock up and shows the retry tip; only a success hides the lock.
        fingerprints().authenticationFails();
        assertEquals(View.VISIBLE, lock(activity).getVisibility());
        assertEquals("识别失败，请重试", ((TextView) field(activity, "lockTip")).getText().toString());
        fingerprints().authenticationSucceeds();
        assertEquals(View.GONE, lock(activity).getVisibility());

        // Trimming with TRIM_MEMORY_UI_HIDDEN and then coming back through stop and start raises
        // the lock again.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().stop().start().resume();
        assertEquals(View.VISIBLE, lock(activity).getVisibility());
        // Switching biometrics off also hides a lock that is already shown.
        call(activity, "AndroidSession", "setBiometricEnabled", false);
        assertEquals(View.GONE, lock(activity).getVisibility());
    }

    @Test
    public void noLockWithoutAnEnrolledFingerprint() {
        // commit() writes synchronously, so the switch is on before launch. Without a
        // setDefaultFingerprints call no print is enrolled, so no lock is made.
        prefs.edit().putBoolean("biometric_enabled", true).commit();
        fingerprints().setIsHardwareDetected(true);
        MainActivity activity = launch(launcherIntent()).get();
        assertEquals(true, call(activity, "AndroidSession", "getBiometricEnabled"));
        assertEquals(null, lock(activity));
    }
}
