/*
 * Lets the user pick one channel of a DVR, or a final "all" entry, and returns the choice to the
 * caller. onCreate takes the channel group whose name equals the dev_uid extra from
 * InitCamActivity.dvrChannelGroups. It preselects the row whose channel number matches the Index
 * extra and builds one row per channel plus the "all" row. ChannelAdapter draws the rows and marks
 * selectedPos. Tapping a row moves selectedPos and redraws, and the save button returns it as the
 * clickpos extra with RESULT_OK.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.clarecontrols.clarevisionplustutk.R;

import java.util.ArrayList;

public class EventSelectChannelActivity extends Activity implements View.OnClickListener{
	private ListView channelList;
	private ChannelAdapter adapter;
	
	private ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
	
	private String devUid;
	private int channelIndex;
	private Button saveButton;
	
	private int selectedPos;
	
	/**
	 * Stays null when no group name matches dev_uid. The list is then empty and saving returns
	 * clickpos 0.
	 */
	ArrayList<ChannelInfo> channels = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.titlebar);
		TextView title = (TextView)findViewById(R.id.bar_text);
		title.setVisibility(View.VISIBLE);
		title.setText(getText(R.string.txt_channellist));
		ImageButton btn = (ImageButton)findViewById(R.id.bar_btn);
        setContentView(R.layout.event_selectchannel_activity);
        
        devUid = getIntent().getStringExtra("dev_uid");
        channelIndex = getIntent().getIntExtra("Index", 0);
        
        for(int i = 0;i<InitCamActivity.dvrChannelGroups.size();i++){
        	if(InitCamActivity.dvrChannelGroups.get(i).name.equals(devUid)){
        		channels = InitCamActivity.dvrChannelGroups.get(i).channels;
        		break;
        	}
        }

		if(channels != null && channels.size() > 0){
			// The loop runs up to channels.size(), but only real indices are compared. If several
			// channels carry the Index value, the last one wins. With no match, selectedPos stays
			// 0, the first row.
			for (int i=0;i <= channels.size();i++){
				if(i != channels.size()){
					if (channels.get(i).channel == channelIndex)
						selectedPos = i;
				}
			}
			
			// Rows follow channel order, so a list position equals the index into channels. The
			// extra row at position channels.size() is the "all" choice. For example, three
			// channels give rows 0 to 2 plus "all" at row 3.
			for (int i=0;i <= channels.size();i++){
				ChannelItem item;
				if(i == channels.size()){//遍历完成添加的为 全部 选项
					item = new ChannelItem(channels.size(), getText(R.string.txtAll).toString());
				}else {
					item = new ChannelItem(channels.get(i).channel, channels.get(i).name);
				}
				
				items.add(item);
			}
		}
		
		saveButton = (Button)findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
        
        channelList = (ListView)findViewById(R.id.mChannelList);
        adapter = new ChannelAdapter(this);
        channelList.setAdapter(adapter);
	}

	/**
	 * Only the display name is kept for drawing; the row position, not this object, is what gets
	 * returned.
	 */
	private class ChannelItem {
		public String name;
		public ChannelItem(int channel, String name) {
			this.name = name;
		}
	}
	
	private class ChannelAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		private class ViewHolder {
			public ImageView selectIcon;
			public ImageView icon;
			public ConstraintLayout itemLayout;
			public TextView nameText;
		}
		
		public ChannelAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int pos) {
			return items.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		@SuppressWarnings("deprecation")
		public View getView(final int pos, View convertView, ViewGroup parent) {
			final ChannelItem item = (ChannelItem)getItem(pos);
			if (item == null)
				return null;
			
			ViewHolder holder = null;
			// Inflates the row and caches its child views in a ViewHolder tag once, then reuses
			// them when the ListView passes back a recycled row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.channel_list, null);
				holder = new ViewHolder();
				holder.selectIcon = (ImageView)convertView.findViewById(R.id.channel_select);
				holder.icon = (ImageView)convertView.findViewById(R.id.img);
				holder.nameText = (TextView)convertView.findViewById(R.id.channel_name);
				holder.itemLayout = (ConstraintLayout)convertView.findViewById(R.id.channel_lyt);
				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			if (holder != null) {
				holder.nameText.setText(item.name);
				// A new listener is attached on every bind, so a recycled row reports its current
				// position rather than the one it was first built for.
				holder.itemLayout.setOnClickListener(new ItemClickListener(pos, holder));
				// The icon is set in both branches because a recycled view may still show another
				// row's mark.
				if(pos == selectedPos){
					Log.i("TV", "isSelect clickpos = " + selectedPos);
					holder.selectIcon.setBackgroundResource(R.drawable.channel_selected);
				}else {
					holder.selectIcon.setBackgroundResource(R.drawable.channel_unselect);
				}
			}

			return convertView;
		}
		
		private class ItemClickListener implements View.OnClickListener {
			private int position;
			
			public ItemClickListener(int position, ViewHolder holder) {
				this.position = position;
			}

			public void onClick(View v) {
				// notifyDataSetChanged makes getView run again for visible rows, clearing the old
				// mark and drawing the new one.
				selectedPos = position;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the save button uses this activity as its click listener. Any click here ends the
	 * screen with the current list position as clickpos. The caller must treat position
	 * channels.size() as "all".
	 */
	public void onClick(View view){
		 Intent intent=new Intent(); 
		 Bundle mBundle = new Bundle();  
		 mBundle.putInt("clickpos", selectedPos); 
		 intent.putExtras(mBundle);
	     setResult(RESULT_OK,intent);  
	     DebugLog.debug("VT", "clickpos = " + selectedPos);
	     finish();
	}
}
