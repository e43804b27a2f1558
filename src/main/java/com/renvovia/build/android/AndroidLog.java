/*
 * Records a deploy's progress as a state, a message and an ordered list of log lines. toJSON turns
 * them into the object that Android writes out after each step.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLog extends DreamweaverBase {

	public String state = "";
	public String message;
	public ArrayList<String> logs;
	
	public AndroidLog(String state,String message) {
		this.state = state;
		this.message = message;
		logs = new ArrayList<String>();
	}
	
	public void UpdateState(String state,String message) {
		this.state = state;
		this.message = message;		
	}
	
	public void AddLog(String message) {
		logs.add(message);
	}
	
	public JSONObject toJSON() throws JSONException {
		
		JSONObject rootObj = new JSONObject();

		// The state is a key set to true, not a value: a state of "success" gives
		// {"success":true,...}, so readers must test for the key.
		rootObj.put(state,true);
		rootObj.put("message",this.message);
		
		JSONArray arr = new JSONArray();
		
		for (int i=0;i<logs.size();i++) {
			JSONObject obj = new JSONObject();
			// Each entry carries its position, starting at 0, in idx.
			obj.put("idx",i);
			obj.put("message",logs.get(i));
			arr = arr.put(obj);
		}
		
		rootObj.put("logs",arr);

		return rootObj;
		
	}
		
}
