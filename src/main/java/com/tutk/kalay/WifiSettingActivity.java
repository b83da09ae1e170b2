/*
 * Lets the user pick a Wi-Fi network for a camera and send it to the camera. initViews finds the
 * camera whose UUID and UID match the intent extras, registers ioListener on it and starts a scan.
 * ioListener forwards each IO-control reply for that camera to the handler, which does all parsing
 * and view updates. A list reply refills wifiList for the adapter and may set the selected network
 * shown above the list. A set-Wi-Fi reply closes the screen on success. Each request arms a
 * 20-second timeout that the matching reply or onDestroy cancels.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.model.ChannelConfig;
import com.tutk.kalay.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingActivity extends Activity
{

	/**选中的wifi名称*/
	private String selectedSsid = "";
	/**wifi列表*/
	private List<ChannelConfig> wifiList = new ArrayList<ChannelConfig>();
	/**选中wifi布局*/
	private RelativeLayout selectedLayout;
	/**选中wifi文本*/
	private TextView selectedText;
	/**选中wifi图标*/
	private ImageView selectedWifiIcon;
	/**选中wifi密码状态图标*/
	private ImageView selectedPwdIcon;
	/**wi-fi信号*/
	private byte currentSignal;
	/**wifi列表*/
	private ListView wifiListView;
	/**加载布局*/
	private RelativeLayout loadingLayout;
	/**刷新布局*/
	private LinearLayout refreshLayout;
	/**wifi列表适配器*/
	private WifiAdapter adapter;
	
	/**
	 * Comes from the dev_uuid extra. Together with devUid it picks the camera out of
	 * InitCamActivity.cameraList.
	 */
	private String devUuid;
	private String devUid;
	/**
	 * Stays null when no listed camera matches. Scanning and sending Wi-Fi settings then do
	 * nothing.
	 */
	private CameraDevice camera;
	
	/**
	 * Encryption type of the selected network. Message 0 shows the lock icon for any value except
	 * 1.
	 */
	private byte encType;

	/**
	 * The handler is created while the activity is being built, so its messages run on that
	 * thread. The messages it queues to itself (0 and 1) run after the current reply has been
	 * handled.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			final byte[] data = bundle.getByteArray("data");
			bundle.getInt("sessionChannel");
			switch (msg.what)
			{
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
					loadingLayout.setVisibility(View.GONE);
					cancelScanTimeout();
					// The payload starts with a little-endian record count. A payload shorter than
					// 4 bytes counts as zero networks.
					final int number = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
					final int wifiSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
					// The list is cleared before parsing, so a reply with no usable records
					// empties the list on screen.
					wifiList.clear();
					if(number > 0 && data.length >= 40)
					{
						for(int i = 0; i < number; i++)
						{
							// Record i starts after the 4-byte count, at i times the record size.
							// Each record holds a 32-byte name followed by mode, enctype, signal
							// and status bytes. Parsing stops at the first record whose 36 bytes
							// would run past the payload.
							final int offset = i * wifiSize + 4;
							if(offset < 0 || offset + 36 > data.length)
							{
								break;
							}
							byte enctype;
							byte mode;
							byte signal;
							byte status;
							byte[] ssid = new byte[32];
							System.arraycopy(data, offset, ssid, 0, 32);
							mode = data[offset + 32];
							enctype = data[offset + 33];
							signal = data[offset + 34];
							status = data[offset + 35];
							byte signalLevel = toSignalLevel(signal);
							Log.i("WifiSettingActivity", "ssid-2 = " + bytesToString(ssid) + ", enctype = " + enctype
									+ ", signal = " + signal + ", msignal = " + signalLevel);
							// A status of 1 marks the selected network: its name and encryption
							// are stored, and message 0 is queued to update the header. This check
							// runs first, so the same record then matches the name test below and
							// stays out of the list.
							if(((int) status & 0xFF) == 1)
							{
								selectedSsid = bytesToString(ssid);
								encType = enctype;
								handler.sendEmptyMessage(0);
							}
							// A record matching the selected name only updates the header icon and
							// never becomes a list row. selectedSsid keeps its value from earlier
							// replies, so a name chosen before still filters rows here.
							if(bytesToString(ssid).equals(selectedSsid))
							{
								currentSignal = toSignalLevel(signal);
								Log.i("WifiSettingActivity", "当前Wi-Fi信号：" + "signal = " + signal
										+ ", currentSignal = " + currentSignal);
								handler.sendEmptyMessage(1);
							}
							else
							{
								// Records whose name is empty are skipped. This includes a 32-byte
								// name with no zero terminator, because bytesToString returns an
								// empty string for it.
								if(TextUtils.isEmpty(bytesToString(ssid)))
								{
									continue;
								}
								ChannelConfig channel = new ChannelConfig();
								channel.setLabel(bytesToString(ssid));
								channel.setEncType(enctype);
								channel.setSignalLevel(signalLevel);
								channel.setWifiMode(mode);
								wifiList.add(channel);
							}
						}
					}
					adapter.notifyDataSetChanged();
					break;
				// This case is queued by the list parser. It hides the header when no network is
				// selected.
				case 0:
					if(!TextUtils.isEmpty(selectedSsid))
					{
						selectedLayout.setVisibility(View.VISIBLE);
						selectedText.setText(selectedSsid);
						if(1 != encType)
						{
							selectedPwdIcon.setVisibility(View.VISIBLE);
						}
						else
						{
							selectedPwdIcon.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						selectedLayout.setVisibility(View.GONE);
					}
					break;
				// Maps the 0 to 3 level from toSignalLevel to one of four icons. Level 3, or any
				// other value, takes the last branch.
				case 1:
					if(currentSignal == 0)
					{
						selectedWifiIcon.setImageResource(R.drawable.ic_wifi_list_signal_1);
					}
					else if(1 == currentSignal)
					{
						selectedWifiIcon.setImageResource(R.drawable.ic_wifi_list_signal_2);
					}
					else if(2 == currentSignal)
					{
						selectedWifiIcon.setImageResource(R.drawable.ic_wifi_list_signal_3);
					}
					else
					{
						selectedWifiIcon.setImageResource(R.drawable.ic_wifi_list_signal_4);
					}
					break;
				// Reply to setWifi. The first 4 bytes hold a little-endian result, and 0 means
				// success. A missing or short payload leaves -1, which is handled as a failure.
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
					loadingLayout.setVisibility(View.GONE);
					cancelConnectTimeout();
					final byte[] state = new byte[4];
					int result = -1;
					if(data != null && data.length >= 4)
					{
						System.arraycopy(data, 0, state, 0, 4);
						result = Packet.byteArrayToInt_Little(state);
					}
					Log.i("WifiSettingActivity", "配网结果：" + result);
					if(result == 0)
					{
						Toast.makeText(WifiSettingActivity.this, getString(R.string.txtSendNetworkSuccess),
								Toast.LENGTH_LONG).show();
						Log.i("WifiSettingActivity", "设置Wi-Fi成功");
						WifiSettingActivity.this.finish();
					}
					else
					{
						Toast.makeText(WifiSettingActivity.this, getString(R.string.tips_edit_camera_fail),
								Toast.LENGTH_SHORT).show();
						Log.i("WifiSettingActivity", "设置Wi-Fi失败");
					}
					break;
			}
			return true;
		}
	});

	/**刷新*/
	private View.OnClickListener refreshClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			scanWifi();
		}
	};

	/**
	 * Copies the channel and payload into a Bundle and posts it with the message type as what, so
	 * the handler does the work. Replies from any other camera object are ignored by an identity
	 * comparison.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener ioListener = new InterfaceCtrl.SimpleIRegisterIOTCListener()
	{
		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
		{
			if(WifiSettingActivity.this.camera == camera)
			{
				final Bundle bundle = new Bundle();
				bundle.putInt("sessionChannel", avChannel);
				bundle.putByteArray("data", data);
				Message msg = handler.obtainMessage();
				msg.what = avIOCtrlMsgType;
				msg.setData(bundle);
				handler.sendMessage(msg);				
			}
		}
	};

	/**
	 * Runs 20 seconds after a scan request unless a list reply cancels it first. It only hides the
	 * spinner and shows a toast; the list keeps its previous contents.
	 */
	private Runnable scanTimeout = new Runnable()
	{
		@Override
		public void run()
		{

			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(WifiSettingActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Runs 20 seconds after a setWifi call unless the reply cancels it. The screen stays open so
	 * the user can try again.
	 */
	private Runnable connectTimeout = new Runnable()
	{

		public void run()
		{
			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(WifiSettingActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * removeCallbacks drops every pending post of this runnable, so one reply cancels the timeouts
	 * of several quick refreshes.
	 */
	private void cancelScanTimeout()
	{
		if(scanTimeout != null)
		{
			handler.removeCallbacks(scanTimeout);
		}
	}

	private void cancelConnectTimeout()
	{
		if(connectTimeout != null)
		{
			handler.removeCallbacks(connectTimeout);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		// 定义ActionBar显示选项
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// 为ActionBar设置定制View
		actionBar.setCustomView(R.layout.titlebar);
		// 获取显示标题文字的TextView
		TextView title = (TextView) findViewById(R.id.bar_text);
		// The title view comes from the custom action-bar layout set just above, not from the
		// content layout.
		title.setText(getText(R.string.txtWiFiSetting));
		// setContentView must run before initViews, because its findViewById calls need the
		// content layout.
		setContentView(R.layout.activity_wifi_setting);
		initViews();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling both timeouts keeps them from touching views after the activity is gone.
		// Unregistering stops further replies from reaching this handler.
		super.onDestroy();
		cancelScanTimeout();
		cancelConnectTimeout();
		if(camera != null)
		{
			camera.TK_unregisterIOTCListener(ioListener);
		}
	}

	private void initViews()
	{
		selectedLayout = (RelativeLayout) findViewById(R.id.layout_selected);
		selectedText = (TextView) findViewById(R.id.tv_selected);
		selectedWifiIcon = (ImageView) findViewById(R.id.iv_selected_wifi);
		selectedPwdIcon = (ImageView) findViewById(R.id.iv_selected_pwd);
		wifiListView = (ListView) findViewById(R.id.lv_wifi);
		loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		refreshLayout = (LinearLayout) findViewById(R.id.layout_refresh);
		refreshLayout.setOnClickListener(refreshClickListener);

		// Both extras must be present, because equalsIgnoreCase is called on them directly below.
		devUuid = getIntent().getStringExtra("dev_uuid");
		devUid = getIntent().getStringExtra("dev_uid");

		// Matching ignores case and stops at the first camera whose UUID and UID both match.
		for(CameraDevice cam:InitCamActivity.cameraList)
		{
			if(devUuid.equalsIgnoreCase(cam.getUuid()) &&  devUid.equalsIgnoreCase(cam.getUid()))
			{
				camera = cam;
				camera.TK_registerIOTCListener(ioListener);
				break;
			}
		}
		
		adapter = new WifiAdapter(this);
		wifiListView.setAdapter(adapter);
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				Log.i("WifiSettingActivity", "点击了：" + position);
				// The list position indexes wifiList directly, because the adapter shows wifiList
				// in order.
				final String name = wifiList.get(position).getLabel();
				final byte mode = wifiList.get(position).getWifiMode();
				final byte enctype = wifiList.get(position).getEncType();
				// 1 is an open network: no password dialog, an empty password is sent
				if(1 != enctype)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(WifiSettingActivity.this, R.style.HoloAlertDialog)).create();
					alertDialog.setIcon(android.R.drawable.ic_menu_more);
					LayoutInflater factory = alertDialog.getLayoutInflater();

					View view = factory.inflate(R.layout.set_ap_wifi, null);

					alertDialog.setView(view);
					final TextView ssid_textView = (TextView) view.findViewById(R.id.txt_ssid);
					final EditText edit_password = (EditText) view.findViewById(R.id.edtText);
					Button Cancle_btn = (Button) view.findViewById(R.id.btnCancel);
					Button OK_btn = (Button) view.findViewById(R.id.btnOK);

					ssid_textView.setText(name);

					OK_btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							alertDialog.dismiss();
							String content = edit_password.getText().toString();
							// An empty password shows a message and sends nothing to the camera.
							if(content.length() == 0)
							{
								showMessage(getString(R.string.txt_input_password), getString(R.string.ok));
								if(!edit_password.isFocused())
								{
									edit_password.requestFocus();
									alertDialog.dismiss();
								}
								return;
							}
							if(camera != null && name != null && content != null)
							{
								Log.i("WifiSettingActivity", "设置Wi-Fi-2：" + "name = " + name
										+ ", mode = " + mode + ", enctype =" + enctype);
								loadingLayout.setVisibility(View.VISIBLE);
								handler.postDelayed(connectTimeout, 20000);
								// The name and password are sent as bytes in the platform default
								// charset. The spinner stays until the reply arrives or the
								// 20-second timeout fires.
								camera.setWifi(name.getBytes(), content.getBytes(), mode, enctype);
							}
						}
					});
					Cancle_btn.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
					
				}
				else
				{
					if(camera != null && name != null)
					{
						Log.i("WifiSettingActivity", "设置Wi-Fi-1：" + "name = " + name + ", mode = " + mode
								+ ", enctype =" + enctype);
						byte[] password = new byte[32];
						loadingLayout.setVisibility(View.VISIBLE);
						handler.postDelayed(connectTimeout, 20000);
						camera.setWifi(name.getBytes(),password, mode, enctype);
					}
				}
			}
		});
		// The header stays hidden until a list reply names a selected network.
		selectedLayout.setVisibility(View.GONE);
		scanWifi();
	}

	private void scanWifi()
	{
		if(camera != null)
		{
			loadingLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(scanTimeout, 20000);
			camera.requestWifiList();
		}
		
	}

	/**
	 * Holds a row's views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder
	{
		ImageView signalIcon;
		TextView nameText;
		ImageView encIcon;
	}

	private class WifiAdapter extends BaseAdapter
	{

		LayoutInflater inflater = null;

		public WifiAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return wifiList.size();
		}

		public Object getItem(int position)
		{
			return wifiList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView when one is given. The lock icon shows for every encryption type
		 * except 1, and the signal icon uses the same four-level mapping as the header.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_wifi_setting, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.item_wifi_name);
				holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_wifi_signal);
				holder.encIcon = (ImageView) convertView.findViewById(R.id.item_wifi_enctype);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final ChannelConfig channel = wifiList.get(position);
			final String name = channel.getLabel();
			final byte enctype = channel.getEncType();
			final byte signal = channel.getSignalLevel();
			holder.nameText.setText(name);
			if(1 != enctype)
			{
				holder.encIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.encIcon.setVisibility(View.INVISIBLE);
			}
			if(signal == 0)
			{
				holder.signalIcon.setImageResource(R.drawable.ic_wifi_list_signal_1);
			}
			else if(1 == signal)
			{
				holder.signalIcon.setImageResource(R.drawable.ic_wifi_list_signal_2);
			}
			else if(2 == signal)
			{
				holder.signalIcon.setImageResource(R.drawable.ic_wifi_list_signal_3);
			}
			else
			{
				holder.signalIcon.setImageResource(R.drawable.ic_wifi_list_signal_4);
			}
			return convertView;
		}
	}

	/** Maps a signal strength to a level from 0 (weakest) to 3 (strongest). */
	private byte toSignalLevel(byte signal)
	{
		// Example: 60 falls in 50 to 74 and gives 2. Any value of 75 or more, and any negative
		// byte, reaches the last branch and gives 3.
		if(signal >= 0 && signal < 25)
		{
			return 0;
		}
		else if(signal >= 25 && signal < 50)
		{
			return 1;
		}
		else if(signal >= 50 && signal < 75)
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}

	/** Reads a zero-terminated string; yields an empty string when no terminator is found. */
	private static String bytesToString(byte[] bytes)
	{
		// Example: the bytes a, b, 0 give ab. The text is decoded with the platform default
		// charset.
		int i = 0;
		for(; i < bytes.length && bytes[i] != '\0'; i++)
			;
		if(i >= bytes.length)
		{
			i = 0;
		}
		return new String(bytes, 0, i);
	}
    /**
     * Shows a MessageDialog with the given text and a single option label.
     */
    private void showMessage(String message, String options)
    {
    	new MessageDialog(WifiSettingActivity.this, message, options).show();
    }

}
