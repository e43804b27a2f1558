/*
 * Builds a snapshot of the SDK from child processes. Targets and AVDs are parsed from "android
 * list" output, and devices come from "adb devices", with each emulator serial turned into its AVD
 * name through the emulator console. GetCurrent fills all three lists. updateDevices can also be
 * called alone, as Android.run does, and it appends without clearing, so repeated calls on one
 * instance add the same devices again.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidState extends DreamweaverBase {
	
	public ArrayList<AndroidDevice> devices = new ArrayList<AndroidDevice>();
	public ArrayList<AndroidTarget> targets = new ArrayList<AndroidTarget>();
	public ArrayList<AndroidTarget> avds = new ArrayList<AndroidTarget>();
	
	public static AndroidState GetCurrent(String sdkPath) throws AndroidException {

		Boolean isMac = isMac();
				
		String android = sdkPath + File.separator + "tools" + File.separator + "android" + (isMac?"":".bat");
		String ptools = sdkPath + File.separator + "platform-tools" + File.separator + "adb" + (isMac?"":".exe");

		debug_log("Listing sdks");
		debug_log(android);
		debug_log(ptools);
		
		// A missing adb is the only case that throws. A missing android tool is swallowed by the
		// catch below, leaving targets and avds empty while devices are still listed.
		if (!new File(ptools).exists()) {
			throw new AndroidException("noplatformtools");
		}
		
		AndroidState result = new AndroidState();
		
		Runtime rt = Runtime.getRuntime();
		String[] command = {android, "list"};

		try {
			Process p = rt.exec(command);
			BufferedReader input =  new BufferedReader(new InputStreamReader(p.getInputStream()));

			StringBuilder targetsb = new StringBuilder();
			StringBuilder avdsb = new StringBuilder();

			Boolean pastTargets = false;
			String line;

			// Lines from the "Available Android targets:" heading up to the AVD heading go to the
			// target buffer, and every other line goes to the AVD buffer. Reading stops at the
			// first line containing "could not be loaded:".
			while ((line = input.readLine()) != null) {
				
				line = line + "\n";
			    
				if (line.contains("Available Android targets:")) {
					pastTargets = true;
				}
				
				if (line.contains("Available Android Virtual Devices:")) {
					pastTargets = false;
				}
				
				if (line.contains("could not be loaded:")) break;
				
				if (pastTargets) {
					targetsb.append(line);
				} else {
					avdsb.append(line);
				}
			}
			input.close();
	    
			p.waitFor();
			
			String name = "id";
			String version = "";
			
			debug_log("Parsing sdks");
			debug_log("----------------");
	
		    Pattern idPattern = Pattern.compile("id: ([0-9]*)",Pattern.MULTILINE);
		    Pattern namePattern = Pattern.compile("Name: (.*)",Pattern.MULTILINE);

			Pattern basedOnPattern = Pattern.compile("Based on (.*)\\(.*?",Pattern.MULTILINE);
			Pattern targetPattern = Pattern.compile("Target: (.*)\\(.*?",Pattern.MULTILINE);

			Matcher m;

			// The lookahead split keeps "id:" at the start of each chunk. Chunks marked "no ABIs."
			// or lacking an id are skipped.
			String[] aTargets = targetsb.toString().split("(?=\nid:)");
			for (int y = 0;y<aTargets.length;y++) {
				name = "";
				version = "";
			
				if (!aTargets[y].contains("no ABIs.")) {
				
					m = idPattern.matcher(aTargets[y]);
					if (m.find( )) {
						name = m.group(1).trim();
					
						m = namePattern.matcher(aTargets[y]);
						if (m.find( )) {
							version = m.group(1).trim();
						}
						
						// For an add-on, the text before the last "(" on its "Based on" line is
						// put in front: "Based on Android 4.4 (API 19)" with name "Foo" gives
						// "Android 4.4 - Foo".
						m = basedOnPattern.matcher(aTargets[y]);
						if (m.find( )) {
							version = m.group(1).trim()+" - "+version;
						}
						
						debug_log(name+" = "+version);
						
						result.targets.add(new AndroidTarget(name,version));
					}
				}
			}
			
			// Each chunk begins at a "Name:" line. A chunk with no Name match, such as the
			// preamble, adds nothing.
			String[] aAvds = avdsb.toString().split("(?=Name:)");
			debug_log(" = ");
			for (int y = 0;y<aAvds.length;y++) {
				name = "";
				version = "";
				m = namePattern.matcher(aAvds[y]);
				if (m.find( )) {
					name = m.group(1).trim();
					
					m = targetPattern.matcher(aAvds[y]);
					if (m.find( )) {
						version = m.group(1).trim();
					}
					
					m = basedOnPattern.matcher(aAvds[y]);
					if (m.find( )) {
						version = m.group(1).trim()+" - "+version;
					}
					
					debug_log(name+" = "+version);
					
					result.avds.add(new AndroidTarget(name,version));
				}
			}
			
		} catch (Exception ex) { }

		result.updateDevices(ptools);
		
		debug_log("Returning result");
		
		return result;
				
	}
	
	 public void updateDevices(String ptools) {
		 // list available devices
		 
			Runtime rt = Runtime.getRuntime();
			debug_log("Listing devices");

			String[] command = {ptools, "devices"};

			ArrayList<String> lines = new ArrayList<String>();

			try {
				Process p = rt.exec(command);
				BufferedReader input =  new BufferedReader(new InputStreamReader(p.getInputStream()));

				String line;

				while ((line = input.readLine()) != null) {
					// Blank lines, adb daemon notices starting with "*" and the "List of devices"
					// header are dropped. The state column (device, offline and so on) is not
					// checked.
					if (!line.trim().contentEquals("")) {
						if (!line.startsWith("*")) {
							if (!line.startsWith("List of")) {
								lines.add(line);
							}
						}
					}
				}
				input.close();

			} catch (Exception e) {
			}

			debug_log("Parsing devices");
			
			for (int i = 0;i<lines.size();i++) {
				String device = lines.get(i);
				if (device.startsWith("emulator")) {
					String serial = device.split("\\s+")[0];
					
					String avd = serial;
					try
					{
						// A serial such as "emulator-5554" gives console port 5554. The AVD name
						// is the trimmed second line of the "avd name" reply, and any failure
						// leaves the serial as the name.
						int port = Integer.parseInt(device.split("\\s+")[0].split("-")[1]);
						AndroidShell con = new AndroidShell("localhost", port);
						try {
							avd = con.sendCommand("avd name");
							avd = avd.split("\n")[1].trim();
						} finally {
							con.disconnect();
						}
					} catch (Exception e) {
					}

					devices.add(new AndroidDevice(avd,serial,false));
					
				} else {
					String serial = device.split("\\s+")[0];
					devices.add(new AndroidDevice(serial, serial, true));							
				}
			}		 
	 }
	 
	 
	/**
	 * Serializes the three lists under the keys targets, avds and devices, each kept in the order
	 * it was parsed.
	 */
	public JSONObject toJSON() throws JSONException {
		
		JSONObject rootObj = new JSONObject();

		JSONArray targetArr = new JSONArray();
		for (int i = 0;i<targets.size();i++) {
			targetArr.put(targets.get(i).toJSON());
		}

		JSONArray avdArr = new JSONArray();
		for (int i = 0;i<avds.size();i++) {
			avdArr.put(avds.get(i).toJSON());
		}

		JSONArray deviceArr = new JSONArray();
		for (int i = 0;i<devices.size();i++) {
			deviceArr.put(devices.get(i).toJSON());
		}
		
		rootObj.put("targets", targetArr);
		rootObj.put("avds", avdArr);
		rootObj.put("devices", deviceArr);
				
		return rootObj;
		
	}

}
