/*
 * Holds a name and a public, mutable list of ChannelInfo entries that starts empty.
 */
package com.tutk.kalay;

import java.util.ArrayList;

public class ChannelGroup {
	
	public ChannelGroup(String name){
		this.name = name;
	}
	public String name;
	public ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
}
