package com.tutk.kalay;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Screen tests on the stand-in servers: starts them and the process before each test, disconnects
 * the cameras and stops the servers after.
 */
abstract class ServerScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    AppStart.Servers servers;

    @Before
    public void startServersAndProcess() throws Exception {
        // Bugly, which the app starts, ends the JVM on an uncaught exception; until then its stack shows
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        servers = AppStart.Servers.start();
        AppStart.startProcess();
    }

    /**
     * As the app does when it ends, the cameras disconnect: a session left open would go on reading
     * replies on the AV index the stand-in hands out again after its reset, in later tests too.
     */
    @After
    public void stopServers() {
        disconnectCameras();
        servers.stop();
    }

    static void disconnectCameras() {
        for (com.tutk.kalay.camera.CameraDevice camera : InitCamActivity.cameraList) {
            camera.TK_disconnect();
        }
    }
}
