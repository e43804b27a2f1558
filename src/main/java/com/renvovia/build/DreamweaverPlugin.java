/*
 * Command-line entry point that drives a remote build service and local Android and webOS tooling,
 * reporting each outcome as JSON written to the file named by --output. main parses the flags
 * once, then tests each operation's flags in a fixed sequence of independent if blocks, so one
 * invocation can run several operations in that order. Remote calls go through a single
 * PhoneGapBuildApi instance whose host, appSource, auth_token and json_file fields are set from
 * the options before the calls that use them. Most failures are caught and either discarded or
 * written as a JSON message to the output file. downloadFile serves the download operation, and
 * failAllBuilds serves the build-status polling.
 */
package com.renvovia.build;

import com.renvovia.build.android.Android;
import com.renvovia.build.webos.WebOsEmulator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamweaverPlugin extends DreamweaverBase {

	/**
	 * Upper bound, in seconds, on how long --buildStatus keeps polling; it is compared against
	 * wall-clock milliseconds divided by 1000.
	 */
	private static final long MAX_TIME = 300;
	/**
	 * Platform keys looked up in the server's status, keys, error and download objects; the final
	 * build report and failAllBuilds always cover all five, in this order.
	 */
	private static final String[] all_platforms = {"ios", "android", "blackberry", "symbian", "webos"};

	public static void main(String[] args) throws Exception {
		
		// Mutable copy of all_platforms; the build-status poll removes each platform once it
		// leaves pending, and the loop ends when the list is empty.
		ArrayList<String> build_platforms = new ArrayList<String>();
		
		for (int i = 0; i < all_platforms.length; i++) {
			build_platforms.add(all_platforms[i]);
		}
		
		PhoneGapBuildApi pgb = new PhoneGapBuildApi();
		// Default server, replaced by --host when given; it is set before parsing so that every
		// later call has a host.
		pgb.host = "https://build.renvovia.com";

		//Configure the options
		OptionParser parser = new OptionParser();
		parser.accepts("host").withRequiredArg();
		parser.accepts("output").withRequiredArg();
		parser.accepts("appVersion").withRequiredArg();
		parser.accepts("authorize");
		parser.accepts("username").withRequiredArg();
		parser.accepts("password").withRequiredArg();
		parser.accepts("checkAuth");
		parser.accepts("authToken").withRequiredArg();
		parser.accepts("delete");
		parser.accepts("file").withRequiredArg();
		parser.accepts("build");
		parser.accepts("create");
		parser.accepts("projectDir").withRequiredArg();
		parser.accepts("tmpDir").withRequiredArg();		

		// Android
		parser.accepts("listsdks");
		parser.accepts("platform").withRequiredArg();
		parser.accepts("sdkPath").withRequiredArg();
		parser.accepts("run");
		parser.accepts("device").withRequiredArg();
		parser.accepts("appPath").withRequiredArg();
		parser.accepts("createAVD");
		parser.accepts("name").withRequiredArg();
		parser.accepts("target").withRequiredArg();
		parser.accepts("launchavdmanager");

		parser.accepts("buildStatus");
		parser.accepts("appId").withRequiredArg();

		parser.accepts("download");
		parser.accepts("url").withRequiredArg();
		parser.accepts("dest").withRequiredArg();
		
		parser.accepts("listApps");
		
		//Parse the options
		OptionSet options = parser.parse( args );
		if( options.has("host") ) {
			pgb.host = (String) options.valueOf("host");
		}
		
		if( options.has("appVersion") ) {
			pgb.appSource = (String) options.valueOf("appVersion");
		}
		
		// Check to see if we have a valid auth Token
		if(options.has("checkAuth") && options.hasArgument("authToken")) {
			// Starts as a 401 failure; only a 200 from check_authentication turns it into success,
			// and any exception reports 404 with a service-trouble message instead.
			int status_code = 401;
			String status_msg = "Sorry, we were not able to log you in. The authentication token is invalid.";
			
			try {
				status_code = pgb.check_authentication((String) options.valueOf("authToken"));
				if (status_code == 200) {
					status_msg = "Authenticated";
				}
			} catch (Exception e) {
				status_code = 404;
				status_msg = "Sorry, it looks like we are having some technical issues. Please try again.";
			}
			
			// Write the json
			pgb.json_file = (String) options.valueOf("output");
			HashMap<String, Object> json_data = new HashMap<String, Object>();
			json_data.put("statusCode", status_code);
			json_data.put("statusMessage", status_msg);
			debug_log(pgb.build_json(json_data));
			// The result goes to the --output file; a failed write is ignored, leaving only the
			// debug line printed above.
			try { pgb.write_json(pgb.json_file, pgb.build_json(json_data));} catch (Exception e) { }
		}
		
		// --authorize 
		if( options.has("authorize") && options.hasArgument("username") && options.hasArgument("password") &&
				options.hasArgument("output") ) {
			// authenticate reaches json_file through the shared instance, which is why the field
			// is set first; its failures are only logged.
			pgb.json_file = (String) options.valueOf("output");
			try {
				pgb.authenticate((String) options.valueOf("username"), (String) options.valueOf("password"));
			} catch (Exception e) {
				debug_log("Failed to authenticate.");
			}
		}
		
		//--delete --file filePath 
		if( options.has("delete") && options.has("file")) {
			// Grab the list of files from the path and then remove them
			try {
				// Every file that list_files returns for the path is deleted; the boolean from
				// delete is not checked, and any exception ends the loop silently.
				ArrayList<File> files = pgb.list_files((String) options.valueOf("file"));
				for (int i = 0; i < files.size(); i++) {
					debug_log("deleting: " + files.get(i).getAbsolutePath());
					files.get(i).delete();
				}
			} catch (Exception e) {	}
		}
		
		//--build --authToken <token> --projectDir dir --tmpDir dir --output file --create
		if( options.has("build") && 
			( options.has("authToken") || options.has("projectDir") || options.has("tmpDir") || options.has("output") )) {
			pgb.auth_token = (String) options.valueOf("authToken");
			String projectDir = (String) options.valueOf("projectDir");
			String jsonData = null;
			String output    = (String) options.valueOf("output");
			String zip_file = (String) options.valueOf("tmpDir") + File.separator + "www.zip";
			debug_log("Creating app");
			debug_log("Using token: [hidden]");
			debug_log("Attempting to zip: " + projectDir);

			// Make the call and write the output file
			try {
				// --create selects creating versus updating, and --appId, when present, is parsed
				// to an Integer; a non-numeric id throws NumberFormatException, which lands in the
				// catch below.
				jsonData = pgb.update_application_from_file(options.has("create"), null, null, null, null, true, null, null, null, projectDir, zip_file, (options.has("appId") ? Integer.valueOf((String) options.valueOf("appId")) : null));
				JSONObject json = new JSONObject(jsonData);
				pgb.write_json(output, jsonData);

				// If we have a response from the server then write out the ProjectSettings
				if (json.has("id")) {
					// A response carrying an id is also copied to ProjectSettings inside the
					// project folder; a response without one goes only to --output.
					String settings = projectDir + File.separator + "ProjectSettings";
					pgb.write_json(settings, jsonData);
				}
			} catch (Exception e) {
				try {
					HashMap<String, Object> h = new HashMap<String, Object>();
					// Any failure in the call or in parsing its response is reported as error 404
					// with the exception message.
					h.put("error", 404);
					h.put("message", "Failed to upload application. Reason:" +  e.getMessage());
					jsonData = pgb.build_json(h);
					debug_log(jsonData);
					pgb.write_json(output, jsonData);
				} catch (Exception e2) {
				}
			}
		}
		
		// --buildStatus --authToken <token> --appId <id> --output file
		if(options.has("buildStatus") && options.has("authToken") && options.has("output") && options.has("appId")) {
			
			debug_log("Cheking build status");
			pgb.auth_token = (String) options.valueOf("authToken");
			String output = (String) options.valueOf("output");
			JSONObject json = null;
			// appId must be numeric here; Integer.parseInt throws otherwise, and nothing in this
			// block catches that.
			Integer app_id = Integer.parseInt((String) options.valueOf("appId"));

			long initial_time = System.currentTimeMillis() / 1000L;
			long current_time = initial_time;
			HashMap<String, HashMap<String,Object>> completed_platforms = new HashMap<String, HashMap<String,Object>>();
			
			// Polls until every platform has left pending or more than MAX_TIME seconds have
			// passed. Time is checked only between passes, so with seven-second sleeps passes
			// start near 0, 7, … 294 seconds, about 43 in all, plus request time.
			while ( ((current_time - initial_time) <= MAX_TIME) && (build_platforms.size() > 0) ) {
				
				// Get the json to parse
				try {
					json = pgb.get_app(app_id);
				
					// Parse every platform
					for (int i = 0; i < build_platforms.size(); i++) {
 						HashMap<String, Object> this_platform = new HashMap<String, Object>();
						// A platform missing from the status object makes get throw JSONException,
						// which the catch below turns into a failure for every platform.
						this_platform.put("status", json.getJSONObject("status").get(build_platforms.get(i)));
						
						// Check if it signed
						Boolean signed = false;
						if (json.getJSONObject("keys").has(build_platforms.get(i))) {
							// A key counts as signed unless its value prints as the text null,
							// which is how JSON null prints.
							signed = !json.getJSONObject("keys").get(build_platforms.get(i)).toString().equals("null");
						}
						this_platform.put("signed", signed.toString());
						
						// If not null get the error or download
						if (json.getJSONObject("error").has(build_platforms.get(i))) {
							this_platform.put("error", json.getJSONObject("error").get(build_platforms.get(i)));
						}
						
						if (json.getJSONObject("download").has(build_platforms.get(i))) {
							this_platform.put("download", json.getJSONObject("download").get(build_platforms.get(i)));
						}
						// completed_platforms keeps the latest entry for every platform seen so
						// far, including ones already removed from the poll list, so each write
						// below carries all of them.
						completed_platforms.put(build_platforms.get(i), this_platform);
						
						// If the platform is done processing remove it so we do not check it again
						if (!json.getJSONObject("status").get(build_platforms.get(i)).equals("pending")) {
							// Decrementing i after removal makes the next iteration revisit the
							// same index, which now holds the following platform; with [ios,
							// android] and ios finished, i goes from 0 to -1 to 0 and android is
							// checked.
							build_platforms.remove(i--);
						}
					}
					
					// Write out the information
					pgb.write_json(output, pgb.build_json(completed_platforms));
					debug_log(pgb.build_json(completed_platforms));
				} catch (Exception e) {
					// A failure during any pass replaces the output with an error for all five
					// platforms and ends main at once.
					String error = failAllBuilds("Could not retrieve info. The connection may have been lost.");
					pgb.write_json(output, error);
					return;
				}
				
				// Check again in about seven seconds
				try {
					Thread.sleep(7 * 1000L);
				} catch (InterruptedException e) { }
				current_time = System.currentTimeMillis() / 1000L;
			}

			// Write out the final status
			json = pgb.get_app(app_id);
			// The fetch just above runs once more after the loop to build the final report; it
			// sits outside any try, so an exception from it propagates out of main.
			HashMap<String, HashMap<String,Object>> completed_platform_json = new HashMap<String, HashMap<String,Object>>();
			for (int i = 0; i < all_platforms.length; i++) {
				// Create and store the data for this platform
				HashMap<String, Object> this_platform = new HashMap<String, Object>();
				String status = "";
				String error = "";
				// Check for pending status
				if (((String)json.getJSONObject("status").get(all_platforms[i])).equals("pending")) {
					// A platform still pending after the time limit is reported with status error,
					// and the pending value is appended to the message.
					status = "error";
					error = "Failed to communitcate with build servers." + ((String)json.getJSONObject("status").get(all_platforms[i]));
				} else {
					status = (String)json.getJSONObject("status").get(all_platforms[i]);
					if (json.getJSONObject("error").has(all_platforms[i])) {
						error = (String) json.getJSONObject("error").get(all_platforms[i]);
					}
				}
				// Check if it signed
				Boolean signed = false;
				if (json.getJSONObject("keys").has(all_platforms[i])) {
					signed = !json.getJSONObject("keys").get(all_platforms[i]).toString().equals("null");
				}
				this_platform.put("signed", signed.toString());
				this_platform.put("status", status);
				this_platform.put("error", error);
				if (json.getJSONObject("download").has(all_platforms[i])) {
					this_platform.put("download", json.getJSONObject("download").get(all_platforms[i]));
				}
				completed_platform_json.put(all_platforms[i], this_platform);
			}
			
			// Write out the information
			try {
				pgb.write_json(output, pgb.build_json(completed_platform_json));
				debug_log(pgb.build_json(completed_platform_json));
				debug_log("done");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// --listApps --appId <id> --output file --authToken
		// Lists out the current apps on the build server and returns them
		if(options.has("listApps") && options.has("authToken") && options.has("output")) {
		
			// Lists all apps
			if (!options.has("appId")) {
				
				// Configure information
				String output = (String) options.valueOf("output");
				pgb.auth_token = (String) options.valueOf("authToken");
				// Load the JSON
				JSONObject json = null;
				try {
					// Only a JSONException is caught here; its message is written as the output
					// text and main returns.
					json = pgb.get_apps();
				} catch (JSONException ex) {			
					String error = ex.getMessage();
					try {
						pgb.write_json(output, error);
					} catch (Exception e2) { }
					return;
				}
	
				// Fetch the list of apps
				JSONArray apps = null;
				try {
					apps = json.getJSONArray("apps");
				} catch ( JSONException e ) {
					// A response without an apps array is written back unchanged as the output,
					// and main returns.
					String error = json.toString();
					try {
						pgb.write_json(output, error);
					} catch (Exception e2) { }
					return;
				}
				
				System.out.println(json);
				
				// Add each app without a repo to a hash table
				HashMap<Integer, HashMap<String,Object>> apps_hash = new HashMap<Integer, HashMap<String,Object>>();
				for (int i = 0; i < apps.length(); i++) {
					JSONObject el = (JSONObject) apps.get(i);
					// isNull is true both when repo is absent and when it is JSON null. Entries
					// are keyed by their position in the array, so keys can skip numbers, for
					// example 0 and 2 when app 1 has a repo.
					if (el.isNull("repo")) {
						HashMap<String,Object> app = new HashMap<String,Object>();
						app.put("id", el.get("id"));
						app.put("title", el.get("title"));
						apps_hash.put(i, app);
					} 
				}
				
				// Write out the JSON
				try { 
					pgb.write_json(output, pgb.build_json(apps_hash)); 
				} catch (Exception e) { }
				
			} else {
				// Retrieves a single App
				Integer app_id  = Integer.parseInt((String) options.valueOf("appId"));
				String  output  = (String) options.valueOf("output");
				pgb.auth_token  = (String) options.valueOf("authToken");
				// Load the JSON
				JSONObject json = pgb.get_app(app_id);
				// A single app is written as the server's full JSON, without the repo filtering
				// applied to the list.
				DreamweaverPlugin.write_json(output, json);
			}
		}
		
		// --listsdks --platform android/webos --sdkPath --output file 
		// Returns a list of emulators or sdks
		if(options.has("listsdks")) {
			String output = (String) options.valueOf("output");
			String path = (String) options.valueOf("sdkPath");
			String platform = (String) options.valueOf("platform");
			// --platform is required here. Without it platform is null and contentEquals throws.
			if (platform.contentEquals("android")) {
				try {
					// Android.listSDKs receives the output path itself; an exception from it is
					// only logged.
					Android.listSDKs(path, output);
				} catch (Exception e) {
					debug_log("EX " + e.toString());
				}
			} else if (platform.contentEquals("webos")) {
				try {
					WebOsEmulator emulator = new WebOsEmulator();
					emulator.path = path;
					HashMap<Integer,String> emulators = emulator.listEmulators();
					HashMap<String,Object> json = new HashMap<String,Object>();
					// The webOS listing reports status as the string 200, or as 404 with a reason
					// when listing throws.
					json.put("status", "200");
					json.put("emulators", emulators);
					pgb.write_json(output, pgb.build_json(json));
				} catch (Exception e) {
					HashMap<String,String> json = new HashMap<String,String>();
					json.put("status", "404");
					json.put("reason", "Could not find any valid emulators");
					pgb.write_json(output, pgb.build_json(json));
				}
			}
		}
		
		// --run --platform --sdkPath --appPath --device --target --output file
		// Installs an app to a device
		if(options.has("run")) {
			String output = (String) options.valueOf("output");
			String path = (String) options.valueOf("sdkPath");
			String platform = (String) options.valueOf("platform");
			String appPath = (String) options.valueOf("appPath");
			String device = (String) options.valueOf("device");
			String target = (String) options.valueOf("target");
			
			// Run the android installer service
			if (platform.contentEquals("android")) {

				try {
					// Exceptions from Android.run are discarded, so this branch writes nothing of
					// its own on failure.
					Android.run(path, appPath, device, output);
				} catch (Exception e) { }
				
			} else if (platform.contentEquals("webos")) {
				// Run the webOS installer service
				try {
					WebOsEmulator emulator = new WebOsEmulator();
					// Any argument equal to the text undefined aborts the launch by throwing; a
					// missing option instead makes contentEquals throw NullPointerException, and
					// both are reported by the catch below.
					if (platform.contentEquals("undefined") || path.contentEquals("undefined") || platform.contentEquals("undefined") || 
						appPath.contentEquals("undefined") || device.contentEquals("undefined") || target.contentEquals("undefined")) {
						throw new Exception("could not launch the emulator");
					} else {
						emulator.path = path;
						emulator.emulator_type = device;
						emulator.log_file = output;
						emulator.start_install_and_run(appPath, target);
					}
				} catch (Exception e) {
					HashMap<String,Object> json = new HashMap<String,Object>();
					// Even a failed run is reported with status done; the failure is carried in
					// the message.
					json.put("status", "done");
					json.put("message", "Failed to run: " + e.getMessage() + "; please try again.");
					pgb.write_json(output, pgb.build_json(json));
				}
			}
		}
		
		// --createAVD --sdkPath --target --name --output file
		// Creates a new AVD on the disk
		if(options.has("createAVD")) {
			String output = (String) options.valueOf("output");
			String path = (String) options.valueOf("sdkPath");
			String target = (String) options.valueOf("target");
			String name = (String) options.valueOf("name");
			
			try {
				// Exceptions are discarded here, as they are for launchavdmanager and download
				// below.
				Android.createAVD(path, target, name, output);
			} catch (Exception e) { }
		}
		
		// --launchavdmanager --sdkPath 
		// launches the avd manager
		if(options.has("launchavdmanager")) {
			String path = (String) options.valueOf("sdkPath");
			try {
				Android.launchAVDManager(path);
			} catch (Exception e) { }
		}
		
		// --download --url --dest <file> --output <file>
		if(options.has("download")) {
			String output = (String) options.valueOf("output");
			String dest = (String) options.valueOf("dest");
			String url = (String) options.valueOf("url");
			try {
				downloadFile(url, dest, output);
			} catch (Exception e) { }
		}		
	}
	
	/**
	 * Streams url to destination and reports on the output file through one JSON object that grows
	 * over time: state connecting, then downloading with a progress percentage, then finished with
	 * progress 100. Returns true only after the whole body is written; on any exception it writes
	 * an error to output and returns false.
	 */
	public static Boolean downloadFile(String url, String destination, String output) throws Exception {
		HttpClient client = null;
		HttpGet get = null;
        HttpResponse response = null;
        BufferedOutputStream outStream = null;
		BufferedInputStream inStream = null;
        
		try {
			JSONObject json = new JSONObject();
			Android.write_json(output, json.put("state", "connecting"));
			
			// Create a new HTTP setting
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			// Set the default socket timeout (SO_TIMEOUT) for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);

			// Create a new HTTP client
			client = new DefaultHttpClient(httpParameters);
			get = new HttpGet(url);
			response = client.execute(get);
			
			// Without a Content-Length header total stays 0, so total_read / total is Infinity in
			// float math, the percent < 100 test fails, and no progress is written before
			// finished.
			Header contentSize = response.getFirstHeader("Content-Length");
			byte[] buffer = new byte[4096];
			int read;
			int total_read = 0;
			int total = 0;
			if(contentSize != null) {
				String value = contentSize.getValue();
				total = Integer.parseInt(value);
			}
			
			// Opening with append false truncates any existing destination file.
			outStream = new BufferedOutputStream(new FileOutputStream(destination, false));		
			inStream = new BufferedInputStream(response.getEntity().getContent());

			float percent;
			int percent_done = 0;
			long last_writes = 0;
			json.put("state", "downloading");
			while ((read = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);
				total_read += read;
				percent = ((float)total_read / (float)total) * 100;
				// Progress is written only when the whole percent changes, stays below 100, and at
				// least a second has passed since the last write; last_writes starts at 0, so the
				// first change is written at once. With total 10000, after 4096 bytes percent is
				// 40.96 and 40 is written.
				if (((int)percent != percent_done && percent < 100) && (System.currentTimeMillis() - last_writes >= 1000)) {
					percent_done = (int)percent;
					
					// put returns the same object, so each write includes the state and every
					// earlier key.
					Android.write_json(output, json.put("progress", percent_done));
					last_writes = System.currentTimeMillis();
				}
			}
			outStream.flush();
			json.put("progress", 100);
			Android.write_json(output, json.put("state", "finished"));
			return true;
			
		} catch (SocketTimeoutException e) {
			// Each exception type writes the same error message; returning false here still runs
			// the finally block.
			Android.error(output, "Download failed: " + e.getMessage());
			return false;
		} catch (UnknownHostException e) {
			Android.error(output, "Download failed: " + e.getMessage());
		} catch (Exception e)  {
			Android.error(output, "Download failed: " + e.getMessage());
		} finally {
			try {
				// A stream left null by an earlier failure makes close throw NullPointerException,
				// which is caught and ignored.
				outStream.close();
			} catch(Exception e) {
			}
			try {
				inStream.close();
			} catch(Exception e) {
			}
		}
		
		return false;
	}
	
	/**
	 * Returns JSON text in the shape of the build-status output, marking all five platforms as
	 * error with the same message.
	 */
	static String failAllBuilds(String error) {
		HashMap<String, HashMap<String, String>> json_map = new HashMap<String, HashMap<String, String>>();
		PhoneGapBuildApi pgb = new PhoneGapBuildApi();
		
		for (int i = 0; i < all_platforms.length; i++) {
			HashMap<String, String> this_platform = new HashMap<String, String>();
			this_platform.put("status", "error");
			this_platform.put("error", error);
			json_map.put(all_platforms[i], this_platform);
		}
		
		return pgb.build_json(json_map);
	}
}
