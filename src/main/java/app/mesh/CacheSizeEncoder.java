/*
 * Encodes a CacheStats object field by field through an encoder context: the current cache size
 * goes out under tag 1, then the maximum cache size under tag 2. One shared instance serves every
 * call, and both field descriptors are built once when the class loads.
 */
package app.mesh;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class CacheSizeEncoder implements ObjectEncoder {
    public static final CacheSizeEncoder INSTANCE = new CacheSizeEncoder();
    public static final FieldDescriptor currentCacheSizeDescriptor = FieldDescriptorBuilder.withTag(1, com.google.firebase.encoders.FieldDescriptor.builder("currentCacheSizeBytes"));
    public static final FieldDescriptor maxCacheSizeDescriptor = FieldDescriptorBuilder.withTag(2, com.google.firebase.encoders.FieldDescriptor.builder("maxCacheSizeBytes"));

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // The casts throw ClassCastException if the arguments are anything other than a CacheStats
        // and an ObjectEncoderContext.
        CacheStats data = (CacheStats) value;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext) context;

        encoderContext.add(currentCacheSizeDescriptor, data.currentCacheSizeBytes);


        encoderContext.add(maxCacheSizeDescriptor, data.maxCacheSizeBytes);
    }
}
