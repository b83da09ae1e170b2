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
    public void stopServers() {
        servers.stop();
    }
}
