/*
 * Lists recording modes where only the first row is sent to the camera and the second row opens a
 * further settings screen. onCreate finds the CameraDevice in InitCamActivity.cameraList by the
 * intent's uuid and uid and registers this activity as its IOTC listener. Tapping row 0 shows the
 * loading layout, checks that row, posts a 20 second timeout and calls setRecordMode with mode 0.
 * Tapping row 1 starts EventConfigureActivity for the same device, and other rows do nothing.
 * receiveIOCtrlData passes the camera's reply to responseHandler, which on a zero result returns
 * the mode with RESULT_OK and finishes, and otherwise restores the check mark to confirmedMode.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.MessageDialog;

public class SetRecModeActivityNew extends Activity  implements IRegisterIOTCListener
{
	private static final String TAG = "SetRecModeActivity";
	/**
	 * Compared against msg.what, which receiveIOCtrlData fills with the IO control type.
	 */
	private static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 785;
	
	/**
	 * Stays null when no entry of InitCamActivity.cameraList matches both ids; row 0 then does
	 * nothing, while row 1 still opens the next screen.
	 */
	private CameraDevice camera;
	
	/**
	 * A row's position is passed to setRecordMode as the mode value, although only position 0 is
	 * ever sent.
	 */
	private String[] modeNames;
	/**
	 * Row 0 shows the check mark only while this equals 0; the adapter ignores it for every other
	 * row.
	 */
	private int selectedMode;
	/** Mode the camera is known to be in; the check mark returns here when a request fails. */
	private int confirmedMode;
    
	private ListView listView;
	private RelativeLayout loadingLayout; 

    /**
     * Set by a row 0 tap and cleared by the reply, the timeout or onDestroy; a reply that arrives
     * while it is false is ignored, so a late answer after a timeout cannot finish the activity.
     */
    private boolean waitingForResponse = false;
    /**
     * Returned in the "mode" extra on success; after any row 0 tap it is 0.
     */
    private int pendingMode = -1;
    
    // timeout check
    private Handler responseHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
            Bundle bundle = msg.getData();
            byte[] byData = bundle.getByteArray("data");
            switch(msg.what)
            {
            	case IOTYPE_USER_IPCAM_SETRECORD_RESP:
            		if (waitingForResponse == true)
            		{
                        // cancel timeout
                        cancelTimeout();
                        waitingForResponse = false;
                        loadingLayout.setVisibility(View.GONE);
         
                        // The first four bytes of the reply are read as a little-endian int result
                        // code; bytes 01 00 00 00 give 1 and take the failure branch, while a
                        // result of 0 means success.
                        byte[] result = new byte[4];
                        System.arraycopy(byData, 0, result, 0, 4);
    					int res = Packet.byteArrayToInt_Little(result);
    					DebugLog.log(TAG, "==== IOTYPE_USER_IPCAM_SETRECORD_RESP ==== result ="+res);
    					
    					if (res == 0)
    					{
    						// Unregistering before finish keeps further camera replies from
    						// reaching this handler while the activity closes.
    						camera.unregisterIOTCListener(SetRecModeActivityNew.this);
    						Intent intent = new Intent();
    						intent.putExtra("mode", pendingMode);
    						setResult(RESULT_OK,intent );	
    						SetRecModeActivityNew.this.finish();	
    						Toast.makeText(SetRecModeActivityNew.this, getText(R.string.tips_edit_camera_success).toString(), Toast.LENGTH_SHORT).show();
    					}
    					else
    					{
    						// On failure the activity stays open and the check mark goes back to
    						// confirmedMode, which removes it from row 0 unless the starting mode
    						// was 0.
    						revertSelection();
    						Toast.makeText(SetRecModeActivityNew.this, getText(R.string.tips_edit_camera_fail).toString(), Toast.LENGTH_SHORT).show();
    					}		
            		}
        			break;
            }
    	}
    };
    
    /**
     * Posted 20000 ms after each row 0 tap; running means no set-record response came in time, and
     * clearing the wait flag first makes a reply that arrives afterwards be dropped.
     */
    private Runnable        timeoutTask = new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			waitingForResponse = false;
                loadingLayout.setVisibility(View.GONE);
    			revertSelection();
    			showDialog(getString(R.string.txtTimeout), getString(R.string.ok));
    		}
    	};

    /**
     * confirmedMode is only set in onCreate, which is enough because a successful reply finishes
     * the activity.
     */
    private void revertSelection()
    {
    	selectedMode = confirmedMode;
    	((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes every pending post of timeoutTask from responseHandler, so after a repeated tap only
     * the newest 20 second window is live.
     */
    private void cancelTimeout()
    {
    	if (timeoutTask != null)
    		responseHandler.removeCallbacks(timeoutTask);	
    }
    
    private void showDialog(String content, String button) 
    {
		MessageDialog messageDialog = new MessageDialog(SetRecModeActivityNew.this, content, button);
		messageDialog.show();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// bar_text belongs to the action bar's custom view, which is part of the window once
		// setCustomView runs, so it can be found before setContentView.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.titlebar);
	    TextView textview = (TextView)findViewById(R.id.bar_text);
	    textview.setText(getText(R.string.txtRecordSetting));

		setContentView(R.layout.time_zone_settings);

	    loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
	    loadingLayout.setVisibility(View.GONE);
	    
	    // Declared final so the click listener can forward the same ids to EventConfigureActivity.
	    final String uuid = getIntent().getStringExtra("dev_uuid");
	    final String uid = getIntent().getStringExtra("dev_uid");
	    // Without a "mode" extra row 0 is checked; the same value seeds confirmedMode so a failed
	    // request returns here.
	    selectedMode = getIntent().getIntExtra("mode", 0);
	    confirmedMode = selectedMode;

	    modeNames = getResources().getStringArray(R.array.recording_mode_cam);
	    
		// Ids are compared ignoring case, and the first device matching both uuid and uid is used.
		for (CameraDevice d : InitCamActivity.cameraList)
		{
			if (uuid.equalsIgnoreCase(d.getUuid()) && uid.equalsIgnoreCase(d.getUid()))
			{
				camera = d;
				camera.registerIOTCListener(this);
				break;
			}
		}
		
		listView = (ListView)findViewById(R.id.lvTimeZone);
		final ModeAdapter mAdapter = new ModeAdapter(SetRecModeActivityNew.this);
		listView.setAdapter( mAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
 
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Row 0 is sent even when it is already checked, so each tap on it starts a new
				// request; with a null camera the tap falls through to the row 1 test and does
				// nothing.
				if (position == 0 && camera != null)
				{
        			loadingLayout.setVisibility(View.VISIBLE);
	
        	        // timeout check 
        	        waitingForResponse = true;
        	        // Cancelling before posting leaves a single pending timeout even if the user
        	        // taps row 0 again while a request is outstanding.
        	        cancelTimeout();
        	        responseHandler.postDelayed(timeoutTask, 20000);
        	        
					pendingMode = position;
					selectedMode = position;
					mAdapter.notifyDataSetChanged();
					
  				    int channel = 0;
					// Every request targets channel 0 with mode 0.
					camera.setRecordMode(channel, position);
				}
				else if (position == 1)
				{	
					// Opens the next screen with the same uuid and uid and type 0; this activity
					// stays underneath with its check mark and listener unchanged, and no camera
					// request is made.
					Intent intent = new Intent(SetRecModeActivityNew.this, EventConfigureActivity.class);
		    		intent.putExtra("dev_uuid", uuid);
					intent.putExtra("dev_uid", uid);			    		 
		    		intent.putExtra("type", 0);	  
		    		startActivity(intent);	  						
				}
			}
		});
	}

	@Override
	protected void onDestroy() 
	{
        // timeout check
    	waitingForResponse = false;
        // Removing the pending timeout stops it from touching views and showing a dialog after the
        // activity is gone.
        cancelTimeout();
        
		if(camera != null)
		{
			DebugLog.trace(TAG, " ==== onDestroy ====");
			
			camera.unregisterIOTCListener(this);
		}		
		super.onDestroy();
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch(keyCode) 
		{
    		case KeyEvent.KEYCODE_BACK:
    		{
    			// Finishing here sets no result, so the caller receives RESULT_CANCELED and keeps
    			// its old mode.
    			finish();
    			return false;
    		}
   		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws one row per mode name, with a check icon possible only on row 0 and a next arrow
	 * always on row 1.
	 */
	public class ModeAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		
		public ModeAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

        
        public class ViewHolder
        {
            public TextView 		title;
            public ImageView 		checkIcon;
            /**
             * The arrow marking a row that opens another screen instead of setting a mode.
             */
            public ImageView 		nextIcon;
        }
        
		public int getCount() {
			return modeNames.length;
		}

		
		public Object getItem(int position) 
		{
			return modeNames[position];
		}


		public long getItemId(int position) {
			// Every row reports id -1; the click listener works from position instead.
			return -1;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Inflated rows keep their ViewHolder in the tag, so recycled views skip the
			// findViewById lookups.
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_settings_wifi,
						null);
				
				holder.title = (TextView) convertView.findViewById(R.id.txtName);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.imgRight);
				holder.nextIcon = (ImageView) convertView.findViewById(R.id.img_next);
		
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null)
			{
				holder.title.setText(modeNames[position]);
				// Row 0 is checked only when selectedMode is 0, so a starting mode of 1 or more
				// leaves every row unchecked; both icons are set in each branch because a recycled
				// row may still show icons from its previous position.
				if (position == selectedMode && position == 0)
				{
					holder.checkIcon.setVisibility(View.VISIBLE);
					holder.nextIcon.setVisibility(View.GONE);
				}
				else if (position == 1)
				{
					holder.checkIcon.setVisibility(View.GONE);
					holder.nextIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.checkIcon.setVisibility(View.GONE);
					holder.nextIcon.setVisibility(View.GONE);
				}
			}

			return convertView;

		}
	}


	/**
	 * The empty callbacks from here on only satisfy IRegisterIOTCListener; this screen reacts to
	 * IO control data alone.
	 */
	@Override
	public void retStartListen(Camera camera, int sessionChannel, Boolean isDecoding) {
		
	}


	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		
	}
	

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	
	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}


	@Override
	public void receiveFrameData(Camera camera, int sessionChannel,
			int width,  int height,  boolean keyFrame)
	{

	}
	
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel,
			byte[] buf, int length, int frameNumber, byte[] frameInfo, boolean isIFrame, int codecId) {
		
	}


	@Override
	public void retStartChannel(Camera camera, int avChannel, int result) {
		
	}


	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) 
	{
		// Reference comparison ignores callbacks whose camera is not the one found in onCreate.
		if(this.camera == camera)
		{
			   Bundle bundle = new Bundle();
			                
	           bundle.putInt("sessionChannel", sessionChannel);
	           bundle.putByteArray("data", data);
	                
	           // sessionChannel and data travel in the Message's Bundle so handleMessage can read
	           // them on responseHandler's thread; msg.what carries the IO control type matched
	           // there.
	           Message msg = responseHandler.obtainMessage();
	           msg.what = avIOCtrlMsgType;
	           msg.setData(bundle);
	           responseHandler.sendMessage(msg);	
		}		
	}
	



	@Override
	public void receiveJsonIOCtrlData(Camera camera, int sessionChannel, String request, String[] response, int timeoutSec, int result) {
		
	}
	
	
	@Override
	public void debugChannelInfo(Camera camera, int sessionChannel,
			int avIndex) {
		
	}


	@Override
	public void debugSessionInfo(Camera camera, int resultCode) {
		
	}


	@Override
	public void debugIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, int result, byte[] data) {
		
	}
}
