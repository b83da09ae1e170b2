/*
 * Lets the user pick a call ringtone from a list, previewing each choice, and returns the choice
 * to the caller. onCreate loads the tone names and the stored selection from the tone_shpreference
 * preferences. Tapping a different row updates selectedPos and selectedSound, moves the checkmark
 * and plays the tone once. Back calls saveAndQuit, which stops playback, writes sound and pos, and
 * finishes with RESULT_OK and a sound extra. The static mediaPlayer is shared by playOnce,
 * playLooping and releasePlayer, so starting a new tone releases the previous player first.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

import java.io.IOException;

public class ToneListActity extends Activity{

	/**
	 * Last previewed tone; it is set only in the row click handler.
	 */
	Uri toneUri;
	/**
	 * Row shown with the checkmark, loaded from pos with a default of 0.
	 */
	int selectedPos = 0;
	/**
	 * File name returned to the caller; it stays empty until a value is stored or a row is chosen.
	 */
	String selectedSound = "";
	private ListView listView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String[] toneNames;
	/**
	 * Static, so the process holds at most one player at a time.
	 */
	static MediaPlayer mediaPlayer;
	
	/**
	 * Releases any current player, then creates and starts a non-looping one for the URI.
	 */
	public static void playOnce(Context mContext,Uri mUri){
		releasePlayer();
		mediaPlayer=MediaPlayer.create(mContext, mUri);
		mediaPlayer.setLooping(false);
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	}
	
	/**
	 * Works like playOnce, but the tone repeats until releasePlayer is called.
	 */
	public static void playLooping(Context mContext,Uri mUri){
		releasePlayer();
		mediaPlayer=MediaPlayer.create(mContext, mUri);
		mediaPlayer.setLooping(true);
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	}
	
	/**
	 * Nulling the field after release makes repeated calls do nothing.
	 */
	public static void releasePlayer(){
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

	/**
	 * If no row was tapped in this session, the stored sound and pos are written back unchanged.
	 */
	public void saveAndQuit(){
		releasePlayer();
		// Each value is committed separately before the result is built.
		prefsEditor.putString("sound", selectedSound).commit();
		prefsEditor.putInt("pos", selectedPos).commit();
		DebugLog.log("ToneListActity", " quit sound = "+ selectedSound);
		// Reuses the launching intent as the result and adds the chosen file name under sound.
		Intent intent=getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("sound", selectedSound);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		 ActionBar actionBar=getActionBar();
		 actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		 actionBar.setCustomView(R.layout.titlebar);
		 TextView title=(TextView)findViewById(R.id.bar_text);
		 title.setText(getText(R.string.txtCallRingtone));

		 setContentView(R.layout.time_zone_settings);
		 Intent intent = getIntent();
		 intent.getStringExtra("dev_uuid");
		 intent.getStringExtra("dev_uid");
		 // getCount and the row labels follow the length and entries of this array.
		 toneNames = getResources().getStringArray(R.array.tone_arr);  

		 prefs=getSharedPreferences("tone_shpreference", MODE_PRIVATE);
		 prefsEditor=prefs.edit();
		 selectedPos = prefs.getInt("pos", 0);
		 selectedSound = prefs.getString("sound", "");

		 listView = (ListView)findViewById(R.id.lvTimeZone);
		 final ToneAdapter adapter = new ToneAdapter(this);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // Tapping the row that is already checked does nothing, so its tone is not
				 // replayed. Rows 0 to 3 map to dingling.mp3, ring01.mp3, ring02.mp3 and
				 // ring03.wav in the raw resources; for example, tapping row 2 sets selectedSound
				 // to ring02.mp3.
				 if(selectedPos != position){
					 selectedPos = position;
					 adapter.notifyDataSetChanged();
					 if(selectedPos == 0){
						 toneUri = Uri.parse("android.resource://" +getPackageName() + "/" +R.raw.dingling);
						 selectedSound = "dingling.mp3";
					 }else if(selectedPos == 1){
						 toneUri = Uri.parse("android.resource://" +getPackageName() + "/" +R.raw.ring01);
						 selectedSound = "ring01.mp3";
					 }else if(selectedPos == 2){
						 toneUri = Uri.parse("android.resource://" +getPackageName() + "/" +R.raw.ring02);
						 selectedSound = "ring02.mp3";
					 }else if(selectedPos == 3){
						 toneUri = Uri.parse("android.resource://" +getPackageName() + "/" +R.raw.ring03);
						 selectedSound = "ring03.wav";
					 }
					 playOnce(ToneListActity.this,toneUri);
				 }
				 
			 }
		});

	}
	/**
	 * Back saves the choice and finishes through saveAndQuit instead of the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			saveAndQuit();
			return false;			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The checkmark reads selectedPos from the enclosing activity, so notifyDataSetChanged is
	 * enough to move it.
	 */
	public class ToneAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public ToneAdapter(Context c) {
			super();

			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return toneNames.length;
		}
		@Override
		public Object getItem(int position) {
			return toneNames[position];
		}
		@Override
		public long getItemId(int position) {
			return -1;
		}

		public class ViewHolder {
			public TextView nameText;
			public ImageView checkIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Only new rows are inflated, and their views are cached in a ViewHolder tag; recycled
			// rows reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_settings_wifi, null);

				holder = new ViewHolder();
				holder.nameText = (TextView)convertView.findViewById(R.id.txtName);
				holder.checkIcon = (ImageView)convertView.findViewById(R.id.imgRight);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				 // The label is the array entry followed by its 1-based position; for example, an
				 // entry "Ring" at position 0 shows "Ring1".
				 String name = String.format("%s%d", toneNames[position], position+1);
				holder.nameText.setText(name);

				if(position == selectedPos){
					holder.checkIcon.setVisibility(View.VISIBLE);
				}else{
					holder.checkIcon.setVisibility(View.GONE);
				}

			}

			return convertView;
		}
	}

}
