package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

/** Frame callbacks registered with Camera.registerVideoDataListeners. */
public interface IRegisterVideoDataListener extends InterfaceCtrl.IRegisterVideoDataListener {
}
