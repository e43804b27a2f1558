/*
 * Holds a name and version pair, used for SDK targets (id and description) and for AVDs (name and
 * target description), that toJSON writes as two fields.
 */
package com.renvovia.build.android;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTarget 
{
	
	public String version = "";
	public String name = "";
	
	public AndroidTarget(String name,String version) {
		this.version = version;
		this.name = name;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("version",version);
		obj.put("name",name);
		return obj;
	}

}
