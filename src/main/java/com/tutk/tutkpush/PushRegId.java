/*
 * Final holder type with no fields, exposing one public registration id accessor.
 */
package com.tutk.tutkpush;

public final class PushRegId {

    // Always throws NullPointerException
    public final String getRegId() {
        throw null;
    }
}
