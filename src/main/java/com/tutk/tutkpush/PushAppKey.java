/*
 * Final holder type with no fields, exposing one public app key accessor.
 */
package com.tutk.tutkpush;

public final class PushAppKey {

    // Always throws NullPointerException
    public final String getAppKey() {
        throw null;
    }
}
