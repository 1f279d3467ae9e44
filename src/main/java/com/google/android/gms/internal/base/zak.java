/*
 * Subclass of SizedBase that only passes 10 to the base constructor.
 */
package com.google.android.gms.internal.base;

import app.mesh.SizedBase;

public final class zak extends SizedBase {
    public zak() {
        super(10);
    }
}
