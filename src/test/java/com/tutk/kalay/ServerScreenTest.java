package com.tutk.kalay;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Screen tests on the stand-in servers: starts them and the process before each test, stops them after. */
abstract class ServerScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    AppStart.Servers servers;

    @Before
    public void startServersAndProcess() throws Exception {
        servers = AppStart.Servers.start();
        AppStart.startProcess();
    }

    @After
    public void stopServers() throws Exception {
        servers.stop();
        // the process ends with the test: SPUtil (the P2P threads' store) must not keep this
        // test's preferences for the next one
        java.lang.reflect.Field store = com.tutk.utils.SPUtil.class.getDeclaredField("mSP");
        store.setAccessible(true);
        store.set(null, null);
    }
}
