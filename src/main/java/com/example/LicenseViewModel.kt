/*
 * Keeps an app's licensing state (activated key, timed free trial, tamper flag, verification
 * progress and messages) as StateFlows for a UI to observe, and changes that state from the
 * "license_prefs" preferences, SecurityUtils checks and a remote verification endpoint.
 * initLicenseState restores state at startup and falls back to a reset state when security checks
 * fail or a saved key is older than thirty days. The trial flow runs startTrial, then
 * activateTrial or cancelTrialChecking, and activation starts a countdown coroutine that ticks
 * once per second. verifyLicense posts the key as a form and then as JSON, judges each reply with
 * checkSuccessResponse, and on success stores the key through SecurityUtils. It then sets
 * isActivated after a three-second welcome.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no Context field; every method that reads preferences, calls SecurityUtils or starts an
 * activity takes one per call.
 */
class LicenseViewModel : ViewModel() {
    private val TAG = "LicenseViewModel"
    private val client = OkHttpClient()
    /**
     * The host comes from the "license.server" JVM system property when set, otherwise from a
     * fixed default, and "/verify.php" is appended once at construction, so changing the property
     * later does not affect this instance.
     */
    private val verifyUrl = System.getProperty("license.server", "https://license.example") + "/verify.php"

    /**
     * Each private MutableStateFlow below is written only inside this class and exposed read-only
     * through its StateFlow counterpart.
     */
    private val _isActivated = MutableStateFlow(false)
    val isActivated: StateFlow<Boolean> = _isActivated

    private val _licenseKey = MutableStateFlow("")
    val licenseKey: StateFlow<String> = _licenseKey

    private val _isVerifying = MutableStateFlow(false)
    val isVerifying: StateFlow<Boolean> = _isVerifying

    private val _isTrialActive = MutableStateFlow(false)
    val isTrialActive: StateFlow<Boolean> = _isTrialActive

    /**
     * Empty until a trial timer runs or a reset happens; after that it holds a formatted countdown
     * or "Expired".
     */
    private val _trialCountdownRemaining = MutableStateFlow("")
    val trialCountdownRemaining: StateFlow<String> = _trialCountdownRemaining

    /**
     * null means no message; failures set it, and starting a verification or activating a trial
     * clears it.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    private val _isTampered = MutableStateFlow(false)
    val isTampered: StateFlow<Boolean> = _isTampered

    private val _showWelcome = MutableStateFlow(false)
    val showWelcome: StateFlow<Boolean> = _showWelcome

    fun initLicenseState(context: Context) {
        val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val savedKey = prefs.getString("license_key", "") ?: ""
        // The saved key is published before the security checks, so licenseKey reflects storage
        // even when tampering then forces a reset.
        _licenseKey.value = savedKey

        // Verify signature, package and file integrity
        val isValid = SecurityUtils.isSignatureAndPackageValid(context) && SecurityUtils.verifyIntegrity(context)
        
        // Returns straight after the reset, so neither the expiry rule nor the trial state is
        // evaluated for a tampered install.
        if (!isValid) {
            Log.e(TAG, "Integrity check failed! Resetting activation.")
            _isTampered.value = true
            resetActivation(context)
            return
        }

        val isTrialActive = prefs.getBoolean("is_trial_active", false)
        // A missing activation time defaults to 0, so a saved key without one counts as elapsed
        // since the epoch and expires below.
        val activationTime = prefs.getLong("activation_time", 0)
        
        if (savedKey.isNotEmpty()) {
            // 30-day validation limit for active keys
            val thirtyDaysInMillis = 30 * 24 * 60 * 60 * 1000L
            // 30*24*60*60 is 2,592,000 as an Int, and the final 1000L widens it to Long, giving
            // 2,592,000,000 ms without Int overflow.
            val timeElapsed = System.currentTimeMillis() - activationTime
            
            if (timeElapsed > thirtyDaysInMillis) {
                // Key expired after 1 month
                Log.d(TAG, "License expired (30 days completed)")
                _errorMessage.value = "License key expired after 30 days limit. Please purchase a new one."
                resetActivation(context)
            } else {
                _isActivated.value = true
                _isTrialActive.value = false
            }
        } else if (isTrialActive) {
            // A trial resumes only when no key is saved, and the timer restarts from the stored
            // start time, so time spent with the app closed still counts against it.
            _isTrialActive.value = true
            _isActivated.value = false
            startTrialTimer(context, activationTime)
        } else {
            _isActivated.value = false
            _isTrialActive.value = false
        }
    }

    /**
     * Stricter than initLicenseState, because it adds the root, emulator and debugger checks; any
     * single failing check marks the install tampered and resets.
     */
    fun checkLicenseIntegrity(context: Context) {
        if (!SecurityUtils.isSignatureAndPackageValid(context) || 
            !SecurityUtils.verifyIntegrity(context) || 
            SecurityUtils.isDeviceRooted() || 
            SecurityUtils.isEmulator() || 
            SecurityUtils.isDebuggerAttached()) {
            _isTampered.value = true
            resetActivation(context)
        }
    }

    /**
     * Applies the same thirty-day rule as initLicenseState but only ever resets; it never sets
     * isActivated to true, so a key within the limit leaves every flow unchanged.
     */
    fun checkLicenseExpiry(context: Context) {
        val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val savedKey = prefs.getString("license_key", "") ?: ""
        val activationTime = prefs.getLong("activation_time", 0)

        if (savedKey.isNotEmpty()) {
            val thirtyDaysInMillis = 30 * 24 * 60 * 60 * 1000L
            val timeElapsed = System.currentTimeMillis() - activationTime
            if (timeElapsed > thirtyDaysInMillis) {
                resetActivation(context)
                _errorMessage.value = "License key has expired after 30 days limit."
            }
        }
    }

    /**
     * Persists an empty key with time 0 and trial off through SecurityUtils, and leaves
     * _licenseKey and _errorMessage as they were.
     */
    private fun resetActivation(context: Context) {
        _isActivated.value = false
        _isTrialActive.value = false
        _trialCountdownRemaining.value = "Expired"
        // Clear the stored license state
        SecurityUtils.saveLicenseStateSecurely(context, "", 0, false)
    }

    /**
     * Replaces each ASCII digit with its Bengali counterpart, one digit value per pass, and passes
     * other characters through; "12" becomes "১২".
     */
    private fun convertToBengaliDigits(input: String): String {
        val enDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        val bnDigits = charArrayOf('০', '১', '২', '৩', '৪', '৫', '৬', '৭', '৮', '৯')
        var result = input
        for (i in 0 until 10) {
            result = result.replace(enDigits[i], bnDigits[i], ignoreCase = false)
        }
        return result
    }

    fun startTrialTimer(context: Context, startTime: Long) {
        // Runs in viewModelScope, so the loop is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            val totalTrialDuration = 25 * 60 * 1000L // 25 minutes
            // The loop also ends when anything else sets _isTrialActive to false, such as
            // resetActivation on another path; the flag is rechecked after each one-second delay.
            while (_isTrialActive.value) {
                // The 25-minute trial is 1,500,000 ms, measured from startTime rather than from
                // this call.
                val remaining = totalTrialDuration - (System.currentTimeMillis() - startTime)
                if (remaining <= 0) {
                    _isTrialActive.value = false
                    _trialCountdownRemaining.value = "Expired"
                    // On trial expiration, clear the stored state
                    resetActivation(context)
                    break
                } else {
                    // With 754,321 ms remaining, 754 whole seconds give 12 minutes and 34 seconds.
                    val minutes = remaining / 1000 / 60
                    val seconds = (remaining / 1000) % 60
                    // Localize timer display based on Bengali/English setting (default BN)
                    val lang = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE).getString("app_lang", "BN")
                    // The language is read on every tick, so a switch shows within a second; any
                    // value other than "EN", including the "BN" default, gives the Bengali text.
                    if (lang == "EN") {
                        _trialCountdownRemaining.value = "$minutes Minutes $seconds Seconds"
                    } else {
                        val minStr = convertToBengaliDigits(minutes.toString())
                        val secStr = convertToBengaliDigits(seconds.toString())
                        _trialCountdownRemaining.value = "$minStr মিনিট $secStr সেকেন্ড"
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * Only "trial_used" blocks a second trial, and activateTrial sets it rather than this method,
     * so starting and then cancelling leaves the trial available.
     */
    fun startTrial(context: Context) {
        val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val trialUsed = prefs.getBoolean("trial_used", false)
        
        if (trialUsed) {
            _errorMessage.value = "You have already used your free trial. Please purchase a license key. / আপনি ইতিমধ্যে আপনার ফ্রি ট্রায়াল ব্যবহার করেছেন। অনুগ্রহ করে লাইসেন্স কি কিনুন।"
            return
        }

        // Marks a pending subscription check, whose flags activateTrial or cancelTrialChecking
        // later clear; apply() writes to disk asynchronously.
        prefs.edit().apply {
            putBoolean("trial_checking_active", true)
            putBoolean("is_youtube_pending", true)
            putBoolean("youtube_subscribed", false)
            putBoolean("is_telegram_pending", false)
            putBoolean("telegram_joined", false)
            apply()
        }

        val youtubeUrl = "https://www.youtube.com/@ExampleChannel"
        // Pinning the package targets the YouTube app first; if that throws, for example because
        // the app is absent, the second intent lets any handler open the URL.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage("com.google.android.youtube")
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                // Fallback to standard browser or browser app
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to launch YouTube URL", e2)
            }
        }
    }

    /**
     * One timestamp feeds both storage and the timer, so a later initLicenseState resumes the
     * countdown from the same start.
     */
    fun activateTrial(context: Context) {
        val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        
        prefs.edit().apply {
            putBoolean("trial_checking_active", false)
            putBoolean("trial_used", true)
            putBoolean("is_youtube_pending", false)
            putBoolean("is_telegram_pending", false)
            apply()
        }
        
        // Stores an empty key with the trial flag on; initLicenseState resumes a trial only when
        // the key is empty and "is_trial_active" is true.
        SecurityUtils.saveLicenseStateSecurely(context, "", now, true)
        
        _isTrialActive.value = true
        _isActivated.value = false
        _errorMessage.value = null
        
        startTrialTimer(context, now)
    }

    fun cancelTrialChecking(context: Context) {
        val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean("trial_checking_active", false)
            putBoolean("is_youtube_pending", false)
            putBoolean("is_telegram_pending", false)
            putBoolean("youtube_subscribed", false)
            putBoolean("telegram_joined", false)
            apply()
        }
    }

    /**
     * Blank or whitespace-only keys are rejected without any network call, and the key is trimmed
     * everywhere it is sent or stored.
     */
    fun verifyLicense(context: Context, key: String) {
        if (key.trim().isEmpty()) {
            _errorMessage.value = "Please enter a license key."
            return
        }

        _isVerifying.value = true
        _errorMessage.value = null

        viewModelScope.launch {
            // Both requests use the blocking execute() on the IO dispatcher, and the block yields
            // a Pair of success and message.
            val result = withContext(Dispatchers.IO) {
                var isSuccess = false
                var errorMsg: String? = null

                // Attempt verification with FormBody parameter `license`
                try {
                    val formBody = FormBody.Builder()
                        .add("license", key.trim())
                        .build()

                    val request = Request.Builder()
                        .url(verifyUrl)
                        .post(formBody)
                        .build()

                    // use closes the response, and the body is read only once into bodyString.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val bodyString = response.body?.string() ?: ""
                            Log.d(TAG, "FormBody response: $bodyString")
                            if (checkSuccessResponse(bodyString)) {
                                isSuccess = true
                            }
                        } else {
                            // A non-2xx status records a message but still falls through to the
                            // JSON attempt.
                            errorMsg = "Server error code: ${response.code}"
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "FormBody request failed", e)
                    errorMsg = e.message
                }

                // If FormBody did not return success, or failed, fallback to JSON body transmission
                if (!isSuccess) {
                    // Runs whenever the form attempt did not pass checkSuccessResponse, including
                    // a 2xx reply that was judged unsuccessful.
                    try {
                        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
                        val jsonObject = JSONObject().apply {
                            put("license", key.trim())
                        }
                        val jsonBodyString = jsonObject.toString()
                        val requestBody = jsonBodyString.toRequestBody(jsonMediaType)

                        val request = Request.Builder()
                            .url(verifyUrl)
                            .post(requestBody)
                            .build()

                        client.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                val bodyString = response.body?.string() ?: ""
                                Log.d(TAG, "JSON response: $bodyString")
                                if (checkSuccessResponse(bodyString)) {
                                    isSuccess = true
                                    errorMsg = null
                                } else {
                                    // A completed JSON reply always overwrites the earlier
                                    // message, while the catch blocks below fill errorMsg only if
                                    // the form attempt left none.
                                    errorMsg = "Invalid or unauthorized License Key."
                                }
                            } else {
                                errorMsg = "Server error code: ${response.code}"
                            }
                        }
                    } catch (e: IOException) {
                        Log.e(TAG, "Network connection error in fallback", e)
                        if (errorMsg == null) {
                            errorMsg = "Network error. Please check your internet connection."
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Unexpected error in JSON fallback", e)
                        if (errorMsg == null) {
                            errorMsg = "Verification failed: ${e.message}"
                        }
                    }
                }

                if (isSuccess) {
                    Pair<Boolean, String?>(true, null)
                } else {
                    // Used when both attempts failed without recording any message.
                    Pair<Boolean, String?>(false, errorMsg ?: "Invalid or unauthorized License Key.")
                }
            }

            // Execution is back on viewModelScope's dispatcher, the main thread on Android, after
            // withContext returns.
            _isVerifying.value = false

            val isSuccess = result.first
            if (isSuccess) {
                // Reset failed login counters
                val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
                // A success clears the persistent failure counter.
                prefs.edit().putInt("failed_attempts", 0).apply()

                _showWelcome.value = true
                _licenseKey.value = key.trim()
                
                val now = System.currentTimeMillis()
                SecurityUtils.saveLicenseStateSecurely(context, key.trim(), now, false)

                // A separate coroutine keeps the welcome visible for 3000 ms before isActivated
                // becomes true and the welcome is hidden.
                viewModelScope.launch {
                    delay(3000)
                    _isActivated.value = true
                    _showWelcome.value = false
                }
            } else {
                // failed verification count
                val prefs = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
                // The count survives restarts and resets only on success, so the third failure and
                // each one after it open the website.
                val failedAttempts = prefs.getInt("failed_attempts", 0) + 1
                prefs.edit().putInt("failed_attempts", failedAttempts).apply()

                _errorMessage.value = result.second
                
                // On 3 failed attempts, redirect to website
                if (failedAttempts >= 3) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://license.example")).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to launch website", e)
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: an empty body, then blacklisted substrings, then an exact match
     * of the whole lowercased body against success words, then JSON fields, then loose
     * containment. The blacklist wins over everything, so {"success":false} is rejected for
     * containing "false" before any parsing, while {"status":"valid"} passes it because "invalid"
     * does not occur.
     */
    private fun checkSuccessResponse(bodyString: String): Boolean {
        val body = bodyString.trim()
        if (body.isEmpty()) return false
        val lowerBody = body.lowercase()

        // 1. Direct failure keyword blacklist check
        val blacklist = listOf("invalid", "unsuccessful", "expired", "failed", "error", "false", "wrong", "unauthorized", "incorrect", "denied", "blocked", "null")
        if (blacklist.any { lowerBody.contains(it) }) {
            return false
        }

        // 2. Direct success phrase matching
        if (lowerBody == "success" || lowerBody == "ok" || lowerBody == "true" || lowerBody == "active" || lowerBody == "verified" || lowerBody == "1" || lowerBody == "valid" || lowerBody == "approved") {
            return true
        }

        // 3. JSON keys check
        try {
            // JSONObject throws on non-JSON text and the catch swallows it, so a plain body such
            // as "License activated" reaches the final containment check and returns true there.
            val jsonObj = JSONObject(body)
            val statusStr = jsonObj.optString("status").trim().lowercase()
            when (statusStr) {
                "success", "ok", "true", "active", "verified", "1", "valid" -> return true
            }

            val messageStr = jsonObj.optString("message").trim().lowercase()
            when (messageStr) {
                "success", "active", "verified", "valid", "approved" -> return true
            }

            // org.json's optBoolean also accepts the string "true", and optInt below also accepts
            // a numeric string such as "1".
            if (jsonObj.optBoolean("success", false) || jsonObj.optBoolean("active", false)) {
                return true
            }

            if (jsonObj.optInt("status", -1) == 1 || jsonObj.optInt("success", -1) == 1) {
                return true
            }
        } catch (e: Exception) {
            // Not JSON, fallback check
        }

        // 4. Flexible containment of success phrases
        return lowerBody.contains("success") || lowerBody.contains("activated") || lowerBody.contains("verified") || lowerBody.contains("approved")
    }
}
