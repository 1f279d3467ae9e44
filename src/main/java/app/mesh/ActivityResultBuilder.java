package app.mesh;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builder contract: set data, extras and flags, then call build to get the result spec.
 */
public interface ActivityResultBuilder {
    ActivityResultSpec build();

    void setData(Uri data);

    void setExtras(Bundle extras);

    void setFlags(int flags);
}
