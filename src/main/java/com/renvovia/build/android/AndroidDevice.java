/*
 * Holds one entry from "adb devices": its serial, a display name (the AVD name for an emulator,
 * the serial for a physical device) and whether it is physical.
 */
package com.renvovia.build.android;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidDevice
{
	
	public String serial = "";
	public String name = "";
	public Boolean isDevice = false;
	
	public AndroidDevice(String name,String serial, Boolean isDevice) {
		this.serial = serial;
		this.name = name;
		this.isDevice = isDevice;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("serial",serial);
		obj.put("name",name);
		obj.put("isDevice",isDevice);
		return obj;
	}

}
