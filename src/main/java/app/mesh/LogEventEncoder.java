/*
 * Writes a LogEvent through a Firebase ObjectEncoderContext as two fields, logSource under proto
 * tag 1 and logEventDropped under tag 2, using one shared stateless INSTANCE.
 */
package app.mesh;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class LogEventEncoder implements ObjectEncoder {
    public static final LogEventEncoder INSTANCE = new LogEventEncoder();
    public static final FieldDescriptor logSourceDescriptor = ProtoFieldDescriptors.withTag(1, FieldDescriptor.builder("logSource"));
    public static final FieldDescriptor logEventDroppedDescriptor = ProtoFieldDescriptors.withTag(2, FieldDescriptor.builder("logEventDropped"));

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        // Both casts assume the caller passes a LogEvent and an ObjectEncoderContext; any other
        // type throws ClassCastException.
        LogEvent logEvent = (LogEvent) value;
        ObjectEncoderContext encoder = (ObjectEncoderContext) encoderContext;
        encoder.add(logSourceDescriptor, logEvent.logSource);
        encoder.add(logEventDroppedDescriptor, logEvent.logEventDropped);
    }
}
