/*
 * Firebase ObjectEncoder whose format field picks the delegate. Format 0 sends the object and
 * context to JsonDataEncoderBuilder.b, and any other value sends them to
 * ProtobufEncoder.Builder.a.
 */
package app.mesh;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class EncoderAdapter implements ObjectEncoder {
    public final int format;

    public EncoderAdapter(int format) {
        this.format = format;
    }

    @Override // com.google.firebase.encoders.ObjectEncoder
    public final void encode(Object value, Object context) {
        switch (this.format) {
            case 0:
                JsonDataEncoderBuilder.b(value, (ObjectEncoderContext) context);
                return;
            default:
                ProtobufEncoder.Builder.a(value, (ObjectEncoderContext) context);
                return;
        }
    }
}
