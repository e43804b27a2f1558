package com.renvovia.build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared static helpers for running OS commands and writing JSON result files. DEBUG is a constant
 * true, so debug_log always prints to stdout.
 */
public abstract class DreamweaverBase {
	private static final boolean DEBUG = true;

	protected static void debug_log(Object msg) {
		if (DEBUG) {
			// msg must not be null, since toString() is called on it directly.
			System.out.println("debug:\t" + msg.toString());
		}
	}
	
	/**
	 * Whether the operating system is a Mac
	 */
	protected static boolean isMac() {
		// Case-insensitive substring test, so an os.name such as "Mac OS X" matches.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("mac") >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs commands on the os and returns the stdErr stdOut
	 */
	protected static ProcessResult commandLine(String[] command, Boolean noWait, String stdIN) throws Exception {
		ProcessResult result = new ProcessResult();
		
		// Run the command
		Runtime rt = Runtime.getRuntime();
		result.process = rt.exec(command);
		
		// With noWait true the call returns as soon as the process starts. The caller then owns
		// its streams and exit, and stdIN is never written.
		if (noWait) return result;
	
		// Get stdOut and stdErr
		BufferedReader stdOut = new BufferedReader(new InputStreamReader(result.process.getInputStream())); 
		BufferedReader errOut = new BufferedReader(new InputStreamReader(result.process.getErrorStream())); 

		// Add stdIN if needed
		if (stdIN != null && !stdIN.trim().contentEquals("")) {
			OutputStream stdInStream = result.process.getOutputStream();
			// A newline is appended and the platform default charset is used. Closing the stream
			// signals end of input to the process.
			stdInStream.write((stdIN + "\n").getBytes());
			stdInStream.flush();
			stdInStream.close();
		}
		
		// Read stdOut and stdErr and make sure we do this before Process.waitFor()
		String line;
		// Stderr is drained on its own thread while stdout is read here, so a command that fills
		// either pipe can't block, and both are read before waitFor(). Every captured line ends in
		// "\r\n" whatever the platform.
		Thread errReader = new Thread(() -> {
			String err_line;
			try {
				while( (err_line=errOut.readLine()) != null)  {
					result.errOut += err_line +"\r\n";
					debug_log("[ERR] " + err_line);
				}
			} catch (IOException e) { }
		});
		errReader.start();
		while( (line=stdOut.readLine()) != null)  {
			result.stdOut += line +"\r\n";
			debug_log("[STD] " + line);
		}
		errReader.join();
		
		// Close the open streams
		stdOut.close();
	    errOut.close();
	        
	    // Wait for the process to finish
		result.process.waitFor();
		debug_log("[EXIT] " + result.process.exitValue());
		return result;
	}
	
	protected static ProcessResult commandLine(String[] command) throws Exception {
		// Default form: waits for the process and sends no stdin.
		return commandLine(command, false, "");
	}
	
	protected static void write_json(String filePath, JSONObject json) throws Exception {
		FileWriter fstream = null;
		BufferedWriter write = null;
		debug_log("output = " + json);
		
		try  {
			fstream = new FileWriter(filePath);
			write = new BufferedWriter(fstream);
			json.write(write);
		} finally { // Make sure we close BufferedWriter
			// The buffered writer is closed first so its content is flushed. FileWriter replaces
			// any existing file.
			if (write != null) write.close();
			if (fstream != null) fstream.close();
		}
	}

	/**
	 * Writes out information to JSON file
	 * @param path
	 * @param message
	 */
	protected static void success(String path, String message) throws Exception {
		JSONObject json = new JSONObject();
		// A JSONException here is ignored, and the file is still written with whatever keys were
		// set.
		try {
			json.put("success", true);
			json.put("message", message);
		} catch (JSONException e) {
		}
		write_json(path, json);
	}
	
	protected static void error(String path, String message) throws Exception {
		error(path, message, "");
	}
	
	/**
	 * Writes out information to JSON file
	 * @param path
	 * @param message
	 * @param details
	 */
	protected static void error(String path, String message, String details) throws Exception {
		JSONObject json = new JSONObject();
		json.put("error", true);
		json.put("message", message);
		
		// The "details" key is written only when details is non-blank.
		if (details != null && !details.trim().contentEquals("")) {
			json.put("details", details);
		}
		write_json(path, json);
	}
	
}
