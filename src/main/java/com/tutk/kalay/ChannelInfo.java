/*
 * Holds one channel of a device: database id, device UID, channel number, display name, monitor
 * slot and view credentials. It can pass between components as a Parcelable or be serialized.
 * CREATOR rebuilds instances through the protected Parcel constructor, which reads the fields in
 * the order writeToParcel writes them.
 */
package com.tutk.kalay;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ChannelInfo implements Parcelable, Serializable {
	public long dbId;

	public String viewAccount;
	public String viewPassword;
	
	public String devUid;
	
	public int channel;

	
	public String name;
	public int monitorIndex;
	
	public boolean selected;

	/**
	 * The view account and password are not set here; they stay null until assigned directly.
	 */
	public ChannelInfo(long dbId, String devUid, String name, int channel, int monitorIndex)
	{
		this.dbId = dbId;
		this.devUid = devUid;
		this.channel= channel;
		this.name = name;
		this.monitorIndex = monitorIndex;
	}
	
	public int getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}
	
	public int getMonitorIndex() {
		return monitorIndex;
	}

	public String getDevUid() {
		return devUid;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMonitorIndex(int monitorIndex) {
		this.monitorIndex = monitorIndex;
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
		
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The write order must match the reads in ChannelInfo(Parcel) exactly: dbId, viewAccount,
		// viewPassword, devUid, channel, name, monitorIndex.
		parcel.writeLong(dbId);

		parcel.writeString(viewAccount);
		parcel.writeString(viewPassword);

		parcel.writeString(devUid);
		
		parcel.writeInt(channel);
		parcel.writeString(name);
		parcel.writeInt(monitorIndex);
	}
	
	public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {

		@Override
		public ChannelInfo createFromParcel(Parcel source) {
			return new ChannelInfo(source);
		}

		@Override
		public ChannelInfo[] newArray(int size)
		{
			return new ChannelInfo[size];
		}
	};
	
	/**
	 * Adding a field needs a write and a read at the same position, because a mismatch shifts
	 * every later value.
	 */
	protected ChannelInfo(Parcel p)
	{
		this.dbId = p.readLong();

		this.viewAccount = p.readString();
		this.viewPassword = p.readString();

		this.devUid = p.readString();
		
		this.channel = p.readInt();
		this.name = p.readString();
		this.monitorIndex = p.readInt();
	}
}
