package stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the device's ParcelFileDescriptor.detachFd() on a descriptor made from a raw
 * number (adoptFd, as the VpnService.Builder stand-in does): it hands over the number and the
 * ParcelFileDescriptor no longer owns it, so closing it later leaves the descriptor open. The
 * framework code fails under Robolectric (FileDescriptor.getOwnerId$ is Android-only). Everything
 * else is Robolectric's ShadowParcelFileDescriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorStandIn extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor realDescriptor;

    @ForType(ParcelFileDescriptor.class)
    interface DescriptorReflector {
        @Direct
        int detachFd();
    }

    @Implementation
    protected int detachFd() {
        FileDescriptor fd = ReflectionHelpers.getField(realDescriptor, "mFd");
        Object file = ReflectionHelpers.getField(this, "file");
        if (file != null || fd == null) return reflector(DescriptorReflector.class, realDescriptor).detachFd();
        // Unlike the framework's detachFd, a wrapped descriptor is not followed and no DETACHED
        // status is written to a comm channel. Only the number, the closed flag and the close
        // guard change.
        if (ReflectionHelpers.<Boolean>getField(realDescriptor, "mClosed")) {
            throw new IllegalStateException("Already closed");
        }
        int raw = ReflectionHelpers.getField(fd, "fd");
        ReflectionHelpers.setField(fd, "fd", -1);
        ReflectionHelpers.setField(realDescriptor, "mClosed", true);
        ReflectionHelpers.<CloseGuard>getField(realDescriptor, "mGuard").close();
        return raw;
    }
}
