package stubs;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

/**
 * Stands in for the device's decoding of an image file by its descriptor
 * (ImageDecoder.createSource(File)): Robolectric's ShadowImageDecoder (the default graphics mode)
 * has no form of this call for SDK 35 and answers with no decoder. Here the file's bytes are read
 * from the descriptor and decoded as a byte-array source. Everything else is Robolectric's
 * ShadowImageDecoder.
 */
@Implements(value = ImageDecoder.class, shadowPicker = ShadowImageDecoderStandIn.Picker.class)
public class ShadowImageDecoderStandIn extends ShadowImageDecoder {
    /** In NATIVE graphics mode (the start command) Robolectric's native decoder is used as it is. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderStandIn.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        // Not closed here: the descriptor belongs to the caller's stream, which the decoder closes.
        byte[] bytes = new FileInputStream(fd).readAllBytes();
        return nCreate(bytes, 0, bytes.length, preferAnimation, src);
    }
}
