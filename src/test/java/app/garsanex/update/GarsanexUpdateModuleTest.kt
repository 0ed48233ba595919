package app.garsanex.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import app.garsanex.startApp
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class GarsanexUpdateModuleTest {
    private val host = startApp()
    private val app = RuntimeEnvironment.getApplication()
    private fun call(fn: String, vararg args: Any?) = host.call("GarsanexUpdate", fn, *args)

    @Test fun hashesAFileByPathAndUri() {
        val file = File(app.cacheDir, "update.apk").apply { writeText("abc") }
        // The hex SHA-256 digest of the three bytes "abc" written to the file.
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(abc, call("sha256", file.path))
        assertEquals(abc, call("sha256", "file://${file.path}"))
        assertEquals(abc, host.callAsync("GarsanexUpdate", "sha256Async", file.path).value)
        assertEquals(abc, host.callAsync("GarsanexUpdate", "sha256Async", "file://${file.path}").value)
        // A missing file, and below a directory, hash to the empty string instead of throwing.
        assertEquals("", call("sha256", "${file.path}.gone"))
        assertEquals("", host.callAsync("GarsanexUpdate", "sha256Async", app.cacheDir.path).value)
    }

    @Test fun verifiesOnlyDerP256SignaturesInStandardBase64() {
        // A fresh secp256r1 key each run, so signatures are made here rather than stored.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        fun sign(algorithm: String) = java.security.Signature.getInstance(algorithm)
            .run { initSign(keys.private); update("v2.1 آية".toByteArray()); sign() }
        // The standard alphabet uses + and /, where the URL-safe one uses - and _.
        val b64 = Base64.getEncoder()
        // A signature whose standard and URL-safe encodings differ.
        val der = generateSequence { sign("SHA256withECDSA") }.first { b64.encodeToString(it).any { c -> c in "+/" } }
        // The public key is passed as base64 of getEncoded(), the X.509 SubjectPublicKeyInfo form
        // of an EC key.
        fun verify(payload: String, signature: String) =
            call("verifyP256", payload, signature, b64.encodeToString(keys.public.encoded))
        assertEquals(true, verify("v2.1 آية", b64.encodeToString(der)))
        // The same signature over a changed payload is rejected.
        assertEquals(false, verify("v2.2 آية", b64.encodeToString(der)))
        // A valid signature in raw r‖s (P1363) form is rejected; only DER passes.
        assertEquals(false, verify("v2.1 آية", b64.encodeToString(sign("SHA256withECDSAinP1363Format"))))
        // URL-safe base64 of the valid DER is rejected too, which is why der was picked to contain
        // + or /.
        assertEquals(false, verify("v2.1 آية", Base64.getUrlEncoder().encodeToString(der)))
    }

    @Test fun readsTheSigningCertificatesAsTheDeviceReportsThem() {
        val pm = shadowOf(app.packageManager)
        // Wraps one certificate as the signing info the shadow reports. The release copy swaps
        // five bytes for five, so every DER length inside stays valid. ISO-8859-1 maps each byte
        // to one char and back unchanged.
        fun signed(cert: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        // The same certificate with "Android Relea" as subject; parsing does not check its signature.
        val release = String(DEBUG, Charsets.ISO_8859_1).replace("Debug", "Relea").toByteArray(Charsets.ISO_8859_1)
        // Its contents do not matter: the shadow package manager answers for this path with the
        // PackageInfo set below.
        val apk = File(app.cacheDir, "update.apk").apply { writeText("not an apk") }.path
        // With no signing info for the app, neither check passes.
        assertEquals(false, call("isDebugSigned"))
        assertEquals(false, call("signerMatches", apk))
        // DEBUG is set as the app's own signer, which isDebugSigned recognises.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed(DEBUG)
        assertEquals(true, call("isDebugSigned"))
        pm.setPackageArchiveInfo(apk, PackageInfo().apply { signingInfo = signed(DEBUG) })
        assertEquals(true, call("signerMatches", "file://$apk"))
        pm.setPackageArchiveInfo(apk, PackageInfo().apply { signingInfo = signed(release) })
        // Different signers do not match.
        assertEquals(false, call("signerMatches", apk))
        // Once the app itself carries the release certificate it is no longer debug-signed, and
        // the release-signed archive matches.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed(release)
        assertEquals(false, call("isDebugSigned"))
        assertEquals(true, call("signerMatches", apk))
    }

    @Test fun alarmsAndClockAnswerAsTheDeviceIsSet() {
        // The exact-alarm answer follows the shadow's setting both ways.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, call("canScheduleExactAlarms"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, call("canScheduleExactAlarms"))
        // The call returns true and starts the schedule-exact-alarm screen for this package.
        assertEquals(true, call("openExactAlarmSettings"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        // TIME_12_24 set to 24 reads as a 24-hour clock, and 12 as not.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        assertEquals(true, call("is24HourClock"))
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        assertEquals(false, call("is24HourClock"))
    }

    /**
     * Holds the certificate used as the debug signer and, with one subject word changed, as the
     * release signer.
     */
    private companion object {
        /** keytool -genkeypair -keyalg EC -dname "CN=Android Debug,O=Android,C=US", then -exportcert. */
        val DEBUG: ByteArray = Base64.getDecoder().decode(
            "MIIBiDCCAS2gAwIBAgIIGdco63eKyBYwCgYIKoZIzj0EAwIwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0FuZHJvaWQxFjAUBgNVBAMTDUFuZHJvaWQgRGVidWcw" +
            "IBcNMjYxMjE2MjEwNTEyWhgPMjA1NDA1MDMyMTA1MTJaMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVn" +
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhWKxo9DBQiuhtoPej8i92vZe1IgTLXPj9n85fwCYmL9Tyh5Z9qmCXijk9Xf+w4H+aFTFcCw6TsvXbTd7MYCs" +
            "8qMhMB8wHQYDVR0OBBYEFDcYHdiXggHumuw4ArJNYc3cKx/hMAoGCCqGSM49BAMCA0kAMEYCIQDAI7KRGrm3Ad8/akHiNnXTCaCBimNfDsof4+CXP779kQIh" +
            "AIBXFVDNy5KZV14aks8LHNMiy+QvX6su6ye12XrQrEa/"
        )
    }
}
