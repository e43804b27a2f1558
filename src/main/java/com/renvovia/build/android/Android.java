/*
 * Drives the Android SDK command-line tools to list SDK targets, AVDs and devices, open the AVD
 * manager, create an AVD, and install and launch an app on a named device or emulator. Each public
 * entry point calls a worker and turns an AndroidException into a JSON result written to the
 * output path, while other exceptions propagate to the caller. A deploy runs in a fixed order:
 * look for the name among adb devices, otherwise start that AVD, wait for its serial and package
 * manager, then unlock, install, read the launchable activity with aapt and start it.
 */
package com.renvovia.build.android;

import com.renvovia.build.DreamweaverBase;
import com.renvovia.build.ProcessResult;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Android extends DreamweaverBase {

	/**
	 * The JSON comes from AndroidState.GetCurrent; its only AndroidException is a missing adb,
	 * which becomes an error result instead.
	 */
	public static void listSDKs(String sdkPath, String output) throws Exception {

		try {
			AndroidState state = AndroidState.GetCurrent(sdkPath);
			write_json(output,state.toJSON());
		} catch (AndroidException ex) {
			error(output, ex.getMessage());
		}

	}
	
	public static void launchAVDManager(String sdkPath) throws Exception {
		
		// Only macOS gets extensionless tool names; every other host gets the Windows
		// ".bat"/".exe" suffixes.
		String android = sdkPath + File.separator + "tools" + File.separator + "android" + (isMac()?"":".bat");
		debug_log("Launching AVD manager");
		try {
			 commandLine(new String[] { android, "avd" } ,true,null);
		} catch (IOException ex) {
			throw new AndroidException("Cannot start AVD manager");
		}
		
	}
	
	public static void run(String sdkPath, String appPath, String name, String output) throws Exception {
		// The log starts in state "running" and the private run rewrites it to output after each
		// step; the final write replaces the state with success or error and adds the closing
		// message as a log line.
		AndroidLog log = new AndroidLog("running","");
		try {
			run(log, sdkPath, appPath, name, output);
			log.state = "success";
			writeAndroidLog(output, log, "Application running");
		} catch (AndroidException ex) {
			log.state = "error";
			writeAndroidLog(output, log, ex.getMessage());
		}
	}
	
	public static void createAVD(String sdkPath,String target,String name, String output) throws Exception {

		try {
			createAVD(sdkPath, target, name);		
			success(output,"AVD created");
		} catch (AndroidException ex) {
			error(output, ex.getMessage());
		}

	}
		
	
	/**
	 * The whole log is serialized again on every call, so output always holds every line added so
	 * far.
	 */
	private static void writeAndroidLog(String output, AndroidLog log, String message) throws Exception {
		log.AddLog(message);
		write_json(output,log.toJSON());
	}
	
	private static void run(AndroidLog log, String sdkPath, String appPath, String name, String output) throws Exception {
		
		String emulator = sdkPath + File.separator + "tools" + File.separator + "emulator" + (isMac()?"":".exe");
		String adb = sdkPath + File.separator + "platform-tools" + File.separator + "adb" + (isMac()?"":".exe");
		String aapt = sdkPath + File.separator + "platform-tools" + File.separator + "aapt" + (isMac()?"":".exe");

		String[] command;

		writeAndroidLog(output, log, "Finding device/emulator ...");
		
		AndroidState state = new AndroidState();
		state.updateDevices(adb);
		
		boolean run = true;
		// Start emulator if necessary
		ProcessResult result = null;

		debug_log("Finding device/emulator");

		AndroidDevice device = null;
		// There is no break, so if several devices share the name the last one wins. Emulators are
		// named by AVD name and physical devices by serial.
		for (int i = 0;i< state.devices.size();i++) {
			AndroidDevice d = state.devices.get(i);
			if (d.name.contentEquals(name)) {
				device = d;
				debug_log("Found running device");
				run = false;
				if (device.isDevice) {
					writeAndroidLog(output, log, "Found device");					
				} else {
					writeAndroidLog(output, log, "Found running emulator");
				}
			}
		}
		
		// Only reached when no listed device matched, so device is still null here.
		if (run) {

			writeAndroidLog(output, log, "Starting emulator: "+name);
			debug_log("Running emulator: "+name);
			
			try {
				result = commandLine(new String[] { emulator, "-avd", name,"-memory","256" },true,"");
			} catch (Exception ex) {
				debug_log(ex.toString());				
				throw new AndroidException("Cannot start emulator");
			}
			
			// A fixed two-second pause follows the emulator start, before the adb server is
			// stopped and restarted.
			Thread.sleep(2000);
			
			// get serial
			
			try {
				command = new String[] { adb, "kill-server" };
				// Failures to stop or start the adb server are ignored; the serial poll below is
				// what reports a missing emulator.
				result = commandLine(command,false,null);
			} catch (Exception e) {
				
			}
			
			try {
				command = new String[] { adb, "start-server" };
				result = commandLine(command,false,null);
			} catch (Exception ex) {
				// ignore
			}
			
			debug_log("Get serial");
			
			Boolean found = false;		
			// Polls up to 12 times at 5 s intervals, about 60 s in all, for a device whose AVD
			// name matches.
			for (int i=0;i<12;i++) {
				Thread.sleep(5000);
				state.updateDevices(adb);
				if (device == null) {
					for (int j = 0;j< state.devices.size();j++) {
						AndroidDevice d = state.devices.get(j);
						if (d.name.contentEquals(name)) {
							device = d;
							found = true;
							break;
						}
					}	
				}
				if (device != null) { break; }
			}
			if (!found) { throw new AndroidException("Cannot find emulator"); }
			
			// Wait for device
			debug_log("Wait for device");
			writeAndroidLog(output, log, "Waiting for emulator ...");
			
			debug_log("Wait for package manager");
		
			// The 10 s wait plus up to 60 polls of 5 s gives the package manager roughly 310 s to
			// come up.
			Thread.sleep(10000);
			
			found = false;	
			Boolean canFindEmulator = false;	
			for (int i=0;i<60;i++) {
				Thread.sleep(5000);
			    command = new String[] { adb, "-s", device.serial, "shell", "pm", "path", "android" };
				result = commandLine(command);
			    // The probe succeeds once "pm path android" prints a line starting with "package".
			    // After adb has reached the shell once, a later non-zero exit aborts instead of
			    // waiting out the loop.
			    if (result.process.exitValue() == 0) {
			    	canFindEmulator = true;
			    	if (result.stdOut.startsWith("package")) {
			    		found = true;
			    		break;
			    	}
			    } else if (canFindEmulator) {
			    	throw new AndroidException("Cannot find emulator");
			    }
			}
			if (!found) { throw new AndroidException("Cannot find emulator"); }
		}
		
		debug_log("Unlocking emulator");
		// Sends key code 82, the menu key, to dismiss the lock screen; its exit status is not
		// checked.
		command = new String[] { adb, "-s", device.serial, "shell", "input", "keyevent", "82" };
		result = commandLine(command);

		debug_log("Emulator unlocked");
			
		// install app
		
		debug_log("Install app");
		writeAndroidLog(output, log, "Installing application ...");
		// "install -r" reinstalls over an existing copy of the app.
		command = new String[] { adb, "-s", device.serial, "install", "-r", appPath };
		result = commandLine(command);
		if (result.process.exitValue() > 0) {
			throw new AndroidException("Could not install application");
		}
		debug_log("App installed");
		
		// run app
		
		debug_log("Run app");
		writeAndroidLog(output, log, "Running application ...");
		command = new String[] { aapt, "dump", "badging", appPath };
		result = commandLine(command);
		
	    // The non-greedy group stops at the first closing quote, so it captures only the activity
	    // class name from aapt's badging output.
	    Pattern r = Pattern.compile("launchable-activity: name='(.*?)'",Pattern.MULTILINE);

		Matcher m = r.matcher(result.stdOut);
		String lActivity = "";
		if (m.find( )) {
			lActivity = m.group(1).trim();
		}
		// Turns a class name into the package/.Class form that "am start -n" takes:
		// "com.example.app.MainActivity" becomes "com.example.app/.MainActivity". If aapt gave no
		// match, the string stays empty.
		lActivity = replaceLast(lActivity,".","/.");
		debug_log(lActivity);
		
		command = new String[] { adb, "-s", device.serial, "shell", "am", "start", "-a", "android.intent.action.MAIN", "-n", lActivity };
		result = commandLine(command);
		if (result.process.exitValue() > 0) {
			throw new AndroidException("Could not run application");
		}
		debug_log("App running");
		
	}
	
	private static void createAVD(String sdkPath, String target, String name) throws Exception {

		String android = sdkPath + File.separator + "tools" + File.separator + "android" + (isMac()?"":".bat");
		
		debug_log( "Creating avd: " + name + " (id=" + target + ")" );
		
		try {
		    // "-f" lets the android tool overwrite an existing AVD of the same name. A non-zero
		    // exit or an IOException both become "Could not create AVD".
		    ProcessResult result = commandLine(new String[] { android, "create", "avd", "-n", name, "-t", target ,"-f" }, false,"no");
		    if (result.process.exitValue() > 0) {
		    	throw new AndroidException("Could not create AVD");
		    }
		} catch (IOException ex) {
			throw new AndroidException("Could not create AVD");
		}
		
	}

	private static String replaceLast(String string, String toReplace, String replacement) {
	    int pos = string.lastIndexOf(toReplace);
	    if (pos > -1) {
	    	String r = string.substring(pos);
	    	// replaceFirst treats toReplace as a regex, but r begins at the last match, so with
	    	// "." its first character is the dot itself and that is what gets replaced.
	    	r = r.replaceFirst(toReplace, replacement);
	    	return string.substring(0, pos) + r;
	    } else {
	        return string;
	    }
	}
	
}
