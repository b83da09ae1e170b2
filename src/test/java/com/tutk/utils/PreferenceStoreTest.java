/*
 * Checks that SPUtil and SharedPrefs read and write a single preference store: string, int and
 * boolean values written through either one are read back through the other. AppStart.startProcess
 * has to run first, as the host's provider would at start.
 */
package com.tutk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tutk.kalay.AppStart;
import com.tutk.kalay.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void spUtilAndSharedPrefsShareOneStore() throws Exception {
        // as the host does at start: the provider of the manifest is created first
        AppStart.startProcess();
        Context context = RuntimeEnvironment.getApplication();
        SPUtil.put("sp_am_access_token", "token-1");
        SPUtil.put("count", 3);
        SharedPrefs.put(context, "privacy", true);

        assertEquals("token-1", SharedPrefs.get(context, "sp_am_access_token", ""));
        assertEquals(3, SharedPrefs.get(context, "count", 0));
        assertEquals(Boolean.TRUE, SPUtil.get("privacy", false));
        // With a null default, reading the int entry "count" through SPUtil must give null rather
        // than 3.
        assertNull(SPUtil.get("count", null));

        // remove drops only that key; clear then leaves getAll empty.
        SPUtil.remove("count");
        assertFalse(SPUtil.contains("count"));
        SPUtil.clear();
        assertTrue(SPUtil.getAll().isEmpty());
    }
}
