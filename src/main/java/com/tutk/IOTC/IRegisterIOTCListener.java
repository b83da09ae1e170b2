package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * The camera events as the settings screens implement them; the same events as
 * InterfaceCtrl.IRegisterIOTCListener, registered with Camera.registerIOTCListener.
 */
public interface IRegisterIOTCListener extends InterfaceCtrl.IRegisterIOTCListener {
}
