package com.renvovia.build;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls against the version 1 endpoints of the build service.
 */
public class PhoneGapBuildApi1 extends PhoneGapBuildApi { 
	
	/**
	 * This field hides the parent's api_version. Methods declared here read this one, while
	 * inherited ones such as check_authentication read the parent's.
	 */
	protected String api_version = "api/v1";
	
	// GET api/v1/keys
	public JSONObject get_keys() throws JSONException {		
		HttpGet get_keys = new HttpGet(host + "/" + api_version + "/keys?");		
		try {
			return new JSONObject(get_json_with_auth_token(get_keys));
		} catch (Exception e) {
			// Failures come back as a JSON object with an "error" key instead of an exception.
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}
	
	// GET api/v1/keys followed directly by the platform
	public JSONObject get_keys(String platform) throws JSONException {		
		// platform is appended with no separator, so the caller must supply its leading "/", as in
		// "/ios".
		HttpGet get_keys = new HttpGet(host + "/" + api_version + "/keys" + platform + "?");		
		try {
			return new JSONObject(get_json_with_auth_token(get_keys));
		} catch (Exception e) {
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}
	
	// GET api/v1/apps/?
	public JSONObject get_apps() throws JSONException {
		HttpGet get_app = new HttpGet(host + "/" + api_version + "/apps/?");
		try {
			return new JSONObject(get_json_with_auth_token(get_app));
		} catch (Exception e) {
			// Unlike the other getters, this one throws on failure.
			throw new JSONException(new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
		}
	}
	
	// GET api/v1/apps/:id
	public JSONObject get_app(int id) throws JSONException {		
		HttpGet get_app = new HttpGet(host + "/" + api_version + "/apps/" + id + "?");		
		try {
			return new JSONObject(get_json_with_auth_token(get_app));
		} catch (Exception e) {
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		} 
	}
		
	public String update_application_from_file(boolean create, String title, String package_name, String version, String description, Boolean debug, 
			                                Integer ios_key, Integer android_key, Integer blackberry_key, String project_dir, String output_path,
			                                Integer app_id) throws Exception {
		
		// Null or empty arguments fall back to the defaults. The key defaults are null, so an
		// unset key stays unset.
		title = (string_empty(title)) ? default_title : title;
		package_name = (string_empty(package_name)) ? default_package_name : package_name;
		version = (string_empty(version)) ? default_version : version;
		description = (string_empty(description)) ? default_description : description;
		debug = (is_null(debug)) ? default_debug : debug;
		ios_key = (is_null(ios_key)) ? default_ios_key : ios_key;
		android_key = (is_null(android_key)) ? default_android_key : android_key;
		blackberry_key = (is_null(blackberry_key)) ? default_blackberry_key : blackberry_key;
		
		String create_method = "file";
		
		HashMap json_data = new HashMap();
		json_data.put("title", title);
		json_data.put("create_method", create_method);
		json_data.put("package", package_name);
		json_data.put("version", version);
		json_data.put("description", description);
		json_data.put("debug", debug);
		
		// add keys if there are any to add
		if(!(is_null(ios_key) && is_null(android_key) && is_null(blackberry_key))) {
			HashMap keys = new HashMap();
			if(!is_null(ios_key)) { 
				keys.put("ios", ios_key);	
			}
			if(!is_null(android_key)) { 
				keys.put("android", android_key);
			}
			if(!is_null(blackberry_key)) { 
				keys.put("blackberry", blackberry_key);
			}
			json_data.put("keys", keys);
		}
		
		String json = build_json(json_data); 
		debug_log(json);

		// If zipping fails, no request is sent. A JSON error with code 404 is returned instead of
		// an exception.
		try {
			debug_log("Attempting to create zip:" + output_path);
			debug_log("Zipping contents of: " + project_dir);
			create_zip(project_dir, output_path);
		} catch (Exception e) { 
			HashMap json_message = new HashMap();
			json_message.put("error", 404);
			json_message.put("message", "Failed to upload application. Unable to create zip file. Reason: " + e.getMessage());
			String message = build_json(json_message);
			debug_log(message);
			return message;
		}
		
		// The "data" part carries the metadata JSON, and "file" carries the zip just written at
		// output_path.
		MultipartEntity post_entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		post_entity.addPart("data", new StringBody(json));
		post_entity.addPart("file", new FileBody(new File(output_path)));
		
		if(create) {
		
			// create true POSTs a new app. Otherwise the app is PUT to app_id, which is read only
			// in that branch.
			HttpPost post = new HttpPost(host + "/" + api_version + "/" + "apps" + "?auth_token=" + auth_token);
			debug_log(host + "/" + api_version + "/" + "apps");
			post.setEntity(post_entity);
	
			HttpResponse response = http_client.execute(post);		
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			return result;
		
		} else {
			
			HttpPut post = new HttpPut(host + "/" + api_version + "/" + "apps" + "/" + app_id + "?auth_token=" + auth_token);
			debug_log(host + "/" + api_version + "/" + "apps" + "/" + app_id);
			post.setEntity(post_entity);
	
			HttpResponse response = http_client.execute(post);		
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			return result;
		}
	}

}
