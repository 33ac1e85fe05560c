/*
 * Guards the stored licence state and inspects the runtime environment. saveLicenseStateSecurely
 * writes the key, activation time and trial flag together with a SHA-256 of the package name and
 * those three values. verifyIntegrity recomputes that hash from what is stored, so editing any one
 * field outside the app breaks the match. The remaining checks look at the package name and
 * signing certificate, root markers, emulator build properties and an attached debugger.
 * Everything is stored in "license_prefs", the same file MainActivity and the tests use.
 */
package com.example

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import java.io.File
import java.security.MessageDigest

object SecurityUtils {
    private const val PREFS = "license_prefs"
    private const val CHECKSUM = "license_checksum"
    private const val PACKAGE_NAME = "com.example"

    // SHA-256 of the app's signing certificate.
    private const val SIGNING_CERT_SHA256 =
        "b2795b3332043ea9541ecf61600b584d61167383f9e385f6bf2976dd2b35be24"

    fun saveLicenseStateSecurely(context: Context, key: String, activationTime: Long, isTrialActive: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putString("license_key", key)
            putLong("activation_time", activationTime)
            putBoolean("is_trial_active", isTrialActive)
            // The checksum is computed from the same arguments that are written in this editor, so
            // all four values are applied together.
            putString(CHECKSUM, checksum(context, key, activationTime, isTrialActive))
            apply()
        }
    }

    fun verifyIntegrity(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(CHECKSUM, null)
            ?: return listOf("license_key", "activation_time", "is_trial_active").none { prefs.contains(it) }
        // Missing fields are read as "", 0 and false. Moving activation_time alone changes the
        // hashed text, so the comparison fails.
        return stored == checksum(
            context,
            prefs.getString("license_key", "") ?: "",
            prefs.getLong("activation_time", 0),
            prefs.getBoolean("is_trial_active", false)
        )
    }

    @Suppress("DEPRECATION")
    fun isSignatureAndPackageValid(context: Context): Boolean {
        if (context.packageName != PACKAGE_NAME) return false
        return try {
            val signatures = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            // Every certificate must hash to the constant. A null or empty array fails, as the
            // test that nulls the signatures expects.
            !signatures.isNullOrEmpty() && signatures.all { sha256(it.toByteArray()) == SIGNING_CERT_SHA256 }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isDeviceRooted(): Boolean {
        val suPaths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
        )
        // The tag test is a substring match, so "release-keys,test-keys" counts as rooted. Any one
        // su path that exists is enough.
        return Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
    }

    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.HARDWARE in listOf("goldfish", "ranchu") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT in listOf("sdk", "google_sdk", "sdk_gphone_x86", "sdk_gphone64_arm64")

    fun isDebuggerAttached(): Boolean = Debug.isDebuggerConnected() || Debug.waitingForDebugger()

    private fun checksum(context: Context, key: String, activationTime: Long, isTrialActive: Boolean): String =
        sha256("${context.packageName}|$key|$activationTime|$isTrialActive".toByteArray())

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
