/*
 * Final holder type with no fields, exposing one public alias accessor.
 */
package com.tutk.tutkpush;

public final class PushAlias {

    // Always throws NullPointerException
    public final String getAlias() {
        throw null;
    }
}
