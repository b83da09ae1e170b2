/*
 * Final holder type with no fields, exposing one public token accessor.
 */
package com.tutk.tutkpush;

public final class PushToken {

    // Always throws NullPointerException
    public final String getToken() {
        throw null;
    }
}
