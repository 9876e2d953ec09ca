// Stand-in for the device's APK reading: Robolectric's ShadowSigningInfo reports only signatures
// set on the shadow, so the signers that the archive parser put in the SigningInfo's
// SigningDetails were lost. This falls back to them. Registered with @Config(shadows = ...).
package standin

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

@Implements(SigningInfo::class)
class ShadowArchiveSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var info: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: info.signingDetails?.signatures

    @Implementation
    override fun hasMultipleSigners(): Boolean = (apkContentsSigners?.size ?: 0) > 1

    @Implementation
    override fun getSigningCertificateHistory(): Array<Signature>? = super.getSigningCertificateHistory()
        ?: info.signingDetails?.let { it.pastSigningCertificates ?: it.signatures }
}
