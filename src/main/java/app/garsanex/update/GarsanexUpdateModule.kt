package app.garsanex.update

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Base64

import kotlin.text.Charsets

/**
 * Native helpers for the update flow:
 * <ul>
 *   <li>{@link #hashFile} — streaming SHA‑256 over a file.</li>
 *   <li>{@link #signerMatches} — compares the signing certificate fingerprints of the running
 *       application against the ones embedded in an APK.</li>
 *   <li>{@link #verifyP256} — ECDSA P‑256 signature verification.</li>
 *   <li>Exact-alarm permission and 24-hour clock queries.</li>
 * </ul>
 */
public class GarsanexUpdateModule : Module() {

    private fun path(uri: String): String =
        if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri else uri

    private fun hashFile(uri: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(File(path(uri))).use { input ->
                val buf = ByteArray(64 * 1024)
                var n: Int
                // read returns -1 only at end of stream. The 64 KiB buffer keeps memory flat for
                // large APKs.
                while (input.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
            }
            // Each byte formats as unsigned two-digit hex (-1 becomes "ff"), giving 64 characters
            // for 32 bytes. Any failure, including a missing file, returns "", so callers must
            // treat "" as unreadable.
            md.digest().joinToString("") { b -> "%02x".format(b) }
        } catch (e: Exception) {
            ""
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { b -> "%02x".format(b) }

    /**
     * A null archive means the running app's own certificates.
     */
    private fun signers(ctx: Context, archive: String?): Set<String> {
        val pm = ctx.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info: PackageInfo? =
                if (archive == null)
                    pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                else
                    pm.getPackageArchiveInfo(archive, PackageManager.GET_SIGNING_CERTIFICATES)
            // An archive that cannot be parsed yields no info, hence an empty set.
            val si = info?.signingInfo ?: return emptySet()
            // With several signers the current signer set is used. With one signer the rotation
            // history is used, so both sides must carry the same history to be equal.
            val sigs = if (si.hasMultipleSigners()) si.apkContentsSigners
                       else si.signingCertificateHistory
            sigs.map { sha256(it.toByteArray()) }.toSet()
        } else {
            @Suppress("DEPRECATION")
            val info: PackageInfo? =
                if (archive == null)
                    pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                else
                    pm.getPackageArchiveInfo(archive, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            info?.signatures?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
        }
    }

    override fun definition() = ModuleDefinition {
        Name("GarsanexUpdate")

        // Input:  file path or file:// URI.
        // Output: lowercase hex SHA-256, or "" if the file cannot be read.
        Function("sha256") { path: String -> hashFile(path) }
        // Same hash, run off the calling thread for large files.
        AsyncFunction("sha256Async") { path: String -> hashFile(path) }

        // Input:  path of an APK to compare against the running app.
        // Output: true iff the APK's signing certificates match the running application's.
        Function("signerMatches") { apkPath: String ->
            val ctx = appContext.reactContext ?: return@Function false
            try {
                val a = signers(ctx, null)
                val b = signers(ctx, path(apkPath))
                // Both sets must be non-empty, so two failed lookups never count as a match. Set
                // equality ignores order and duplicates.
                a.isNotEmpty() && b.isNotEmpty() && a == b
            } catch (_: Exception) { false }
        }

        // True iff the running app's first signing certificate has "Android Debug" in its
        // subject, i.e. it is signed with a debug keystore.
        Function("isDebugSigned") { ->
            val ctx = appContext.reactContext ?: return@Function false
            try {
                @Suppress("DEPRECATION")
                val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                else null
                @Suppress("DEPRECATION")
                val legacy = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                else null
                @Suppress("UNCHECKED_CAST")
                val sigs: Array<android.content.pm.Signature>? =
                    if (archive != null)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            archive.signingInfo?.apkContentsSigners
                        else null
                    else if (legacy != null)
                        @Suppress("DEPRECATION") legacy.signatures as? Array<android.content.pm.Signature>
                    else null
                // With no signer found, the app is reported as not debug-signed.
                val raw = sigs?.firstOrNull()?.toByteArray() ?: return@Function false
                val cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(java.io.ByteArrayInputStream(raw)) as java.security.cert.X509Certificate
                // The match is a substring test on the RFC 2253 subject name.
                cert.subjectX500Principal.name.contains("Android Debug")
            } catch (_: Exception) { false }
        }

        // ECDSA P-256 / SHA-256 verification of the UTF-8 payload against a base64 signature
        // and a base64 DER (SPKI) public key. Any failure counts as not verified.
        Function("verifyP256") { payload: String, signatureBase64: String, spkiDerBase64: String ->
            try {
                val key = java.security.KeyFactory.getInstance("EC")
                    .generatePublic(java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(spkiDerBase64)))
                val sig = java.security.Signature.getInstance("SHA256withECDSA")
                sig.initVerify(key)
                sig.update(payload.toByteArray(Charsets.UTF_8))
                // SHA256withECDSA expects a DER-encoded signature, so a raw 64-byte r||s value
                // fails. The basic decoder rejects URL-safe base64, which also ends as false.
                sig.verify(Base64.getDecoder().decode(signatureBase64))
            } catch (_: Exception) { false }
        }

        // canScheduleExactAlarms() is the live answer on API 31+; below API 31 the permission
        // doesn't exist and exact alarms are always allowed.
        Function("canScheduleExactAlarms") { ->
            val ctx = appContext.reactContext ?: return@Function true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
            else true
        }

        // Whether the device is set to a 24-hour clock.
        Function("is24HourClock") { ->
            val ctx = appContext.reactContext ?: return@Function false
            DateFormat.is24HourFormat(ctx)
        }

        // Opens this app's exact-alarm settings page (API 31+). Returns false if it could not
        // be opened.
        Function("openExactAlarmSettings") { ->
            val ctx = appContext.reactContext ?: return@Function false
            // The settings action does not exist below API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@Function false
            try {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // True only means the settings page was launched, not that permission was granted.
                true
            } catch (_: Exception) { false }
        }
    }
}
