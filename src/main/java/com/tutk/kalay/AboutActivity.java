/*
 * Fills the about screen with the app version name and with the IOTC and AV library versions. Each
 * library version arrives as a packed 32-bit integer and is turned into dotted text the same way:
 * bytes are taken from most to least significant and printed unsigned.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.kalay.util.AppInfoHelper;

public class AboutActivity extends Activity {
    private String getAppVersion() {
        byte [] bytes = new byte[4];

        int version = AVAPIs.avGetAVApiVer();

        StringBuffer version_str = new StringBuffer();

        bytes[3] = (byte)version;
        bytes[2] = (byte)(version >>> 8);
        bytes[1] = (byte)(version >>> 16);
        bytes[0] = (byte)(version >>> 24);

        version_str.append(bytes[0] & 0xff).append('.').append(bytes[1] & 0xff).append('.').append(bytes[2] & 0xff).append('.').append(bytes[3] & 0xff);

        return version_str.toString();
    }

    private String getIotcVersion() {
        byte [] bytes = new byte[4];

        int []version = new int [1];

        // The IOTC version is returned through a one-element array used as an out parameter.
        IOTCAPIs.IOTC_Get_Version(version);

        StringBuffer version_str = new StringBuffer();

        bytes[3] = (byte)version[0];
        bytes[2] = (byte)(version[0] >>> 8);
        bytes[1] = (byte)(version[0] >>> 16);
        bytes[0] = (byte)(version[0] >>> 24);

        version_str.append(bytes[0] & 0xff).append('.').append(bytes[1] & 0xff).append('.').append(bytes[2] & 0xff).append('.').append(bytes[3] & 0xff);

        return version_str.toString();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.about_activity);

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        TextView tvIOTC = (TextView) findViewById(R.id.tvIOTC);
        TextView tvAV = (TextView) findViewById(R.id.tvAV);

        String version = AppInfoHelper.getVersionName(this);
        AppInfoHelper.getVersionCode(this);

        String iotcVersion = getIotcVersion();
        String avVersion = getAppVersion();
        tvVersion.setText(version);
        tvIOTC.setText(iotcVersion);
        tvAV.setText(avVersion);
    }

}
