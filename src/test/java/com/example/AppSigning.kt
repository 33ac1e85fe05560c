package com.example

import android.content.pm.Signature
import java.security.cert.CertificateFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Installs the app's signing certificate in Robolectric's package manager, as a device does when
 * it installs the signed app. Only the public certificate is in the project.
 */
object AppSigning {
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val certificate = AppSigning::class.java.getResourceAsStream("/app-signing-cert.pem").use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(certificate.encoded))
    }
}
