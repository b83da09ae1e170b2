/*
 * Checks for an active network, searches the LAN for a single device and hands its UID to
 * AddDeviceActivity, passing that screen's result back to the caller. The next button disables
 * itself and posts message 11 when connected or 10 otherwise. Handler case 10 shows the check-wifi
 * dialog, and case 11 runs Camera.SearchLAN. Each path that stops short re-enables the button, and
 * onActivityResult re-enables it once AddDeviceActivity returns.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.view.MessageDialog;

public class SetUpDeviceActivity extends Activity{
	 private Button nextButton;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);

		 	getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    getActionBar().setCustomView(R.layout.titlebar);
		    TextView textview = (TextView)findViewById(R.id.bar_text);
		    textview.setText(getText(R.string.dialog_SetUp_Device));
		    
	        setContentView(R.layout.set_up_device);

	        nextButton = (Button)findViewById(R.id.btn_SetUpNext);
	        nextButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Disabling first keeps a second tap from starting another search while this
					// one is handled.
					nextButton.setEnabled(false);
					Boolean IsNetworkConnected = isNetworkConnected();
					Log.i("SetUpDeviceActivity","isNetworkConnected = " + IsNetworkConnected);
					if(IsNetworkConnected){
						handler.sendMessage(handler.obtainMessage(11, ""));
					}else{
						handler.sendMessage(handler.obtainMessage(10, ""));
					}
				}
			});
	 }
	 private Handler handler = new Handler() 
	 {
			@Override
	        public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					case 10:
					{
						Log.i("SetUpDeviceActivity","handler1 = 10");
						showDialog(getString(R.string.tips_checkwifi), getString(R.string.ok));
						nextButton.setEnabled(true);
						break;
					}
					
					case 11:
					{
						Log.i("SetUpDeviceActivity","handler1 = 11");
						// Runs inside handleMessage, on the thread that created the activity.
						st_LanSearchInfo LanSearchInfoStuList[] = Camera.SearchLAN();
						if(LanSearchInfoStuList != null && LanSearchInfoStuList.length > 0)
						{
							// Finding more than one device is routed to case 10, giving the same
							// check-wifi dialog and re-enabled button as having no network.
							if(LanSearchInfoStuList.length>1){
								handler.sendMessage(handler.obtainMessage(10, ""));
							}else{
								// trim removes leading and trailing characters at or below U+0020,
								// including any NUL bytes that fill the rest of the UID array.
								String UID = new String(LanSearchInfoStuList[0].UID).trim();
								Intent intent = new Intent();
								intent.setClass(SetUpDeviceActivity.this, AddDeviceActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("apuid", UID);
								// The caller's dev_tmptype is forwarded unchanged, defaulting to 0
								// when absent.
								bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
								
								DebugLog.log("SetUpDeviceActivity", "btn_SetUpNext UID = " + UID);
								intent.putExtras(bundle);	
								
								SetUpDeviceActivity.this.startActivityForResult(intent, 0);
							}
						}else{
							showDialog(getString(R.string.txt_Cant_Found_Device), getString(R.string.ok));
							nextButton.setEnabled(true);
						}
						break;
					}
				}
			}
		};
		
	 /**
	  * Returns true only when an active network exists and reports itself connected; any network
	  * type counts.
	  */
	 private boolean isNetworkConnected() {
		    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = cm.getActiveNetworkInfo();
		    if (info != null && info.isConnected()) {
		      return true;
		    }
		    return false;
	 }
	 
	private void showDialog(String content, String button) 
    {
		MessageDialog messageDialog = new MessageDialog(SetUpDeviceActivity.this, content, button);
		messageDialog.show();
    }
	 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
        Bundle b = null;
         
        // Any returned data counts as success whatever resultCode is: its extras are copied into a
        // new Intent, RESULT_OK is set and this screen closes, while null data leaves it open.
        if(data != null)
        {
			b = data.getExtras();
			Intent result = new Intent();
			if (b != null)
				result.putExtras(b);
			setResult(RESULT_OK, result);
			DebugLog.log("SetUpDeviceActivity", "onActivityResult RESULT_OK ");
			finish();			
        }
        // Re-enabled here because the single-device path starts AddDeviceActivity with the button
        // still disabled.
        nextButton.setEnabled(true);
    }
}
