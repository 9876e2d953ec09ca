// Stand-in for the device's APK reading: the platform memory-maps a region of the APK to digest
// it, which fails on the JVM (IllegalAccessError on java.nio.DirectByteBuffer). This reads the same
// region with a positional FileChannel read instead. Registered with @Config(shadows = ...).
package standin

import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        // The channel is left open: closing it would close the platform's descriptor.
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
        val buffer = ByteBuffer.allocate(size)
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException("APK ends before its signed region")
        }
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
    }
}
