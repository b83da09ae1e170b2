package com.tutk.kalay.camera

import com.tutk.IOTC.AVIOCTRLDEFs

// The light commands of CameraDevice, in Kotlin because LightSettingActivity names their arguments.

/** Auto brightness, or manual at a level (0-100). */
fun CameraDevice.setLightSetting(channelId: Int = 0, autoMode: Boolean, level: Int) {
    TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_LIGHT_REQ, FlagPacket.encode(channelId, autoMode, level))
}

fun CameraDevice.getLightSetting(channelId: Int = 0) {
    TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_LIGHT_REQ, IntegerCodec.encode(channelId))
}
