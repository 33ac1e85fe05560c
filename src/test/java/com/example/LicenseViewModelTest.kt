/*
 * Drives LicenseViewModel under Robolectric against a local MockWebServer. Outcomes are read from
 * the view model's flows, the "license_prefs" preferences and the activities started on the
 * application. Each test installs the signing certificate and points the "license.server" system
 * property at the mock server, so every licence request stays on this machine. Saved state is
 * seeded through SecurityUtils, or edited directly with commit so it is written before the next
 * step. verifyAndWait pumps the main looper until verification ends.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Runs the main looper until [done] holds (10 s at most) while OkHttp answers on its own threads. */
fun idleUntil(done: () -> Boolean) {
    // 10_000_000_000 ns is 10 s. nanoTime is used because it is monotonic.
    val deadline = System.nanoTime() + 10_000_000_000
    while (!done() && System.nanoTime() < deadline) {
        // The sleep gives the server thread time to reply, and idle then runs whatever the reply
        // posted to the main thread. If the deadline passes, the loop just returns and the
        // caller's assertions report the failure.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class LicenseViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = app.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
    private val server = MockWebServer()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        AppSigning.install()
        // Port 0 lets the system pick a free port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("license.server", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        System.clearProperty("license.server")
        server.shutdown()
    }

    private fun loaded() = LicenseViewModel().apply { initLicenseState(app) }

    /**
     * Refusals are queued in pairs because one verification sends two requests, a form body and
     * then JSON.
     */
    private fun refuse() = server.enqueue(MockResponse().setBody("""{"status":"invalid"}"""))

    private fun verifyAndWait(vm: LicenseViewModel, key: String) {
        vm.verifyLicense(app, key)
        idleUntil { !vm.isVerifying.value }
    }

    @Test
    fun initLicenseState_loadsSavedState() {
        // Empty preferences load as not activated, no trial and not tampered.
        loaded().run {
            assertFalse(isActivated.value)
            assertFalse(isTrialActive.value)
            assertFalse(isTampered.value)
        }

        // A key 29 days old is still inside the 30-day limit, so it loads as activated.
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis() - 29 * day, false)
        loaded().run {
            assertTrue(isActivated.value)
            assertEquals("KEY-1", licenseKey.value)
        }

        // System.currentTimeMillis runs on in real time, so half a second is left for the run.
        SecurityUtils.saveLicenseStateSecurely(app, "", System.currentTimeMillis() - 5 * 60_000 + 500, true)
        loaded().run {
            assertTrue(isTrialActive.value)
            // A trial started 5 min minus 0.5 s ago leaves 20 min 0.5 s of a 25-minute trial. With
            // no "app_lang", the text is Bengali.
            assertEquals("২০ মিনিট ০ সেকেন্ড", trialCountdownRemaining.value)
        }
    }

    @Test
    fun initLicenseState_clearsExpiredTamperedOrUnsignedState() {
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis() - 31 * day, false)
        loaded().run {
            assertFalse(isActivated.value)
            assertEquals("License key expired after 30 days limit. Please purchase a new one.", errorMessage.value)
            // An expired key is overwritten with "" rather than removed.
            assertEquals("", prefs.getString("license_key", null))
        }

        // An activation time moved forward outside the app, to stretch the 30 days.
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis() - 31 * day, false)
        // Only activation_time changes, so the stored checksum no longer matches and the state is
        // treated as tampered.
        prefs.edit().putLong("activation_time", System.currentTimeMillis()).commit()
        loaded().run {
            assertTrue(isTampered.value)
            assertFalse(isActivated.value)
            assertEquals("", prefs.getString("license_key", null))
        }

        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis(), false)
        // With no signatures, the signature check fails, so a state whose checksum is valid is
        // still cleared.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = null
        loaded().run {
            assertTrue(isTampered.value)
            assertFalse(isActivated.value)
        }
    }

    @Test
    fun verifyLicense_refusedKeyCountsFailures() {
        refuse()
        refuse()
        val vm = loaded()
        // The surrounding spaces are trimmed before sending, as the request bodies checked below
        // show.
        verifyAndWait(vm, " KEY-1 ")

        assertEquals("Invalid or unauthorized License Key.", vm.errorMessage.value)
        assertFalse(vm.isActivated.value)
        assertEquals(1, prefs.getInt("failed_attempts", 0))
        // The first request carries a form body; the second is JSON sent to /verify.php. A single
        // refusal counts once and opens nothing.
        assertEquals("license=KEY-1", server.takeRequest().body.readUtf8())
        val json = server.takeRequest()
        assertEquals("/verify.php", json.path)
        assertEquals("KEY-1", JSONObject(json.body.readUtf8()).getString("license"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifyLicense_emptyKeyAndThirdFailure() {
        val vm = loaded()
        // A blank key is rejected before any request is made.
        vm.verifyLicense(app, "  ")
        assertEquals("Please enter a license key.", vm.errorMessage.value)
        assertEquals(0, server.requestCount)

        // With two earlier failures seeded, this refusal is the third, and the third failure opens
        // the purchase page.
        prefs.edit().putInt("failed_attempts", 2).commit()
        refuse()
        refuse()
        verifyAndWait(vm, "KEY-1")
        assertEquals(3, prefs.getInt("failed_attempts", 0))
        assertEquals("https://license.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun startTrial_opensChannelOnce() {
        val vm = loaded()
        vm.startTrial(app)
        // startTrial opens the channel and marks the check as pending. After the trial is used, a
        // second call opens nothing and reports an error.
        assertEquals("https://www.youtube.com/@ExampleChannel", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(prefs.getBoolean("trial_checking_active", false))

        vm.activateTrial(app)
        vm.startTrial(app)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(vm.errorMessage.value!!.startsWith("You have already used your free trial."))
    }

    @Test
    fun activateTrial_countsDownUntilExpiry() {
        val vm = loaded()
        vm.startTrial(app)
        vm.activateTrial(app)
        assertTrue(vm.isTrialActive.value)
        assertFalse(prefs.getBoolean("trial_checking_active", true))
        // Just after activation, 24 or 25 minutes are left, written in Bengali digits.
        assertTrue(vm.trialCountdownRemaining.value.matches(Regex("২[৪৫] মিনিট [০-৯]+ সেকেন্ড")))

        prefs.edit().putString("app_lang", "EN").commit()
        // One second of looper time brings a countdown tick, which picks up the new language: "24
        // Minutes 5x Seconds".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(vm.trialCountdownRemaining.value.matches(Regex("24 Minutes 5\\d Seconds")))

        // A trial that is 26 minutes old has passed the 25-minute limit, so loading it shows
        // "Expired" and rewrites is_trial_active to false.
        SecurityUtils.saveLicenseStateSecurely(app, "", System.currentTimeMillis() - 26 * 60_000, true)
        loaded().run {
            assertFalse(isTrialActive.value)
            assertEquals("Expired", trialCountdownRemaining.value)
        }
        assertFalse(prefs.getBoolean("is_trial_active", true))
    }

    @Test
    fun cancelTrialChecking_endsTheCheck() {
        val vm = loaded()
        vm.startTrial(app)
        vm.cancelTrialChecking(app)
        assertFalse(prefs.getBoolean("trial_checking_active", true))
        // Cancelling ends the check without marking the trial as used.
        assertFalse(prefs.getBoolean("trial_used", false))
        assertFalse(vm.isTrialActive.value)
    }

    @Test
    fun checkLicenseIntegrity_clearsStateOnRootedOrEmulatedDevice() {
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis(), false)
        val vm = loaded()
        vm.checkLicenseIntegrity(app)
        assertFalse(vm.isTampered.value)
        assertTrue(vm.isActivated.value)

        // A test-keys tag makes the device count as rooted, so the next check clears the stored
        // licence.
        ShadowBuild.setTags("release-keys,test-keys")
        vm.checkLicenseIntegrity(app)
        assertTrue(vm.isTampered.value)
        assertFalse(vm.isActivated.value)
        assertEquals("", prefs.getString("license_key", null))

        ShadowBuild.setTags("release-keys")
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/user/release-keys")
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis(), false)
        // The fingerprint starts with "generic", so the device counts as an emulator. A fresh view
        // model flags this without initLicenseState.
        LicenseViewModel().run {
            checkLicenseIntegrity(app)
            assertTrue(isTampered.value)
        }
    }

    @Test
    fun checkLicenseExpiry_clearsKeyAfter30Days() {
        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis(), false)
        val vm = loaded()
        vm.checkLicenseExpiry(app)
        assertTrue(vm.isActivated.value)

        SecurityUtils.saveLicenseStateSecurely(app, "KEY-1", System.currentTimeMillis() - 31 * day, false)
        // Reusing the same view model, expiry is rechecked against the rewritten 31-day-old
        // activation, with a message that differs from the one initLicenseState gives.
        vm.checkLicenseExpiry(app)
        assertFalse(vm.isActivated.value)
        assertEquals("License key has expired after 30 days limit.", vm.errorMessage.value)
        assertEquals("", prefs.getString("license_key", null))
    }
}
