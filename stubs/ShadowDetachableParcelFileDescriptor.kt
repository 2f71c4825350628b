// Part of the TUN device stand-in: Robolectric's ParcelFileDescriptor lacks detachFd(), which
// GoBackend calls to hand the TUN descriptor to wg-go. Registered for every run in
// robolectric.properties.
package com.teldatra.android.host

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {

    /** Gives up the descriptor: the wrapper closes, the OS descriptor stays open for the caller. */
    @Implementation
    protected fun detachFd(): Int {
        val descriptor = fileDescriptor
        val fd = getFd()
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, -1)
        close()
        return fd
    }
}
