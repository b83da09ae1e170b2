/*
 * Zero-argument Kotlin function object that PushPreferences hands to LazyKt.lazy. Each invoke
 * opens, through the application context, the private preferences file named by
 * PushPreferences.getPrefsName.
 */
package com.tutk.tutkpush.tutk;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PrefsFactory extends Lambda implements Function0 {

    public static final PrefsFactory INSTANCE = new PrefsFactory();

    PrefsFactory() {
        super(0);
    }

    public final SharedPreferences getPrefs() {
        return TutkPushProvider.Companion.getAppContext().getSharedPreferences(PushPreferences.getPrefsName(), Context.MODE_PRIVATE);
    }

    @Override
    public Object invoke() {
        return getPrefs();
    }
}
