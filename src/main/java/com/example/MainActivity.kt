/*
 * Builds a one-screen licence interface in code and mirrors LicenseViewModel's state onto a status
 * line. onCreate creates the views and wires Activate to verifyLicense and Free trial to
 * startTrial. It keeps the language choice in the "license_prefs" preferences, loads the licence
 * state, then collects all the view model's flows merged into one, redrawing on each emission.
 * onResume repeats the integrity and expiry checks and, while the trial check is pending, asks
 * about the subscription. The activity owns its ViewModelStore and its main coroutine scope and
 * releases both in onDestroy.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class MainActivity : Activity(), ViewModelStoreOwner {
    /**
     * A plain Activity has no store of its own, so this one supplies it; ViewModelProvider(this)
     * keeps the LicenseViewModel here, and it lives as long as the store is not cleared.
     */
    override val viewModelStore = ViewModelStore()
    private val scope = MainScope()
    private lateinit var viewModel: LicenseViewModel
    private lateinit var activateButton: Button
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[LicenseViewModel::class.java]
        val prefs = getSharedPreferences("license_prefs", Context.MODE_PRIVATE)

        val keyField = EditText(this).apply { hint = "License key" }
        activateButton = Button(this).apply {
            text = "Activate"
            setOnClickListener { viewModel.verifyLicense(this@MainActivity, keyField.text.toString()) }
        }
        val trialButton = Button(this).apply {
            text = "Free trial"
            setOnClickListener { viewModel.startTrial(this@MainActivity) }
        }
        val languageSwitch = Switch(this).apply {
            text = "BN / EN"
            // The switch starts checked only when the stored value is "EN"; a missing value counts
            // as "BN". The listener only writes the preference and does not trigger a redraw.
            isChecked = prefs.getString("app_lang", "BN") == "EN"
            setOnCheckedChangeListener { _, english ->
                prefs.edit().putString("app_lang", if (english) "EN" else "BN").apply()
            }
        }
        statusText = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(keyField, activateButton, trialButton, languageSwitch, statusText).forEach { addView(it) }
        })

        // State is loaded before the collector starts, so the first drawing already reflects the
        // saved licence.
        viewModel.initLicenseState(this)
        scope.launch {
            with(viewModel) {
                // The emitted value is only a trigger: showState rereads every current value, so
                // it does not matter which flow fired.
                merge(isActivated, licenseKey, isVerifying, isTrialActive, trialCountdownRemaining,
                    errorMessage, isTampered, showWelcome).collect { showState() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Both checks run on every resume, including the first one right after onCreate, with
        // integrity checked before expiry.
        viewModel.checkLicenseIntegrity(this)
        viewModel.checkLicenseExpiry(this)
        // Back from the YouTube page that startTrial opened.
        if (getSharedPreferences("license_prefs", Context.MODE_PRIVATE).getBoolean("trial_checking_active", false)) {
            // "Yes" turns the trial on and "No" ends the pending check. The dialog reappears on
            // each resume while trial_checking_active stays true.
            AlertDialog.Builder(this)
                .setMessage("Did you subscribe to the YouTube channel?")
                .setPositiveButton("Yes") { _, _ -> viewModel.activateTrial(this) }
                .setNegativeButton("No") { _, _ -> viewModel.cancelTrialChecking(this) }
                .show()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // On a configuration change the store is kept, so the view model survives. The scope is
        // cancelled either way, and the next instance starts its own collector.
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    private fun showState() = with(viewModel) {
        activateButton.isEnabled = !isVerifying.value
        // The first true case wins. For example, if the licence is both activated and verifying,
        // the line reads "Activated: <key>", while the button stays disabled.
        val state = when {
            isTampered.value -> "Tampered: the licence state was cleared."
            showWelcome.value -> "Welcome! Your licence key was accepted."
            isActivated.value -> "Activated: ${licenseKey.value}"
            isTrialActive.value -> "Free trial: ${trialCountdownRemaining.value}"
            isVerifying.value -> "Verifying..."
            else -> "Not activated"
        }
        // Any error goes on a second line, for example "Not activated\nInvalid or unauthorized
        // License Key.", which MainActivityTest checks.
        statusText.text = errorMessage.value?.let { "$state\n$it" } ?: state
    }
}
