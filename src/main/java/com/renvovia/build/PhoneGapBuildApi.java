/*
 * Talks to a remote build service over HTTP: it gets or checks an auth token, reads keys and apps
 * as JSON, and uploads a project as a zip with its settings. authenticate or check_authentication
 * stores the token in auth_token. Later GET and POST helpers append it, with app_source, to each
 * query, so one of those two must run first. update_application_from_file fills in defaults,
 * serialises the settings with build_json, zips project_dir through list_files and relative_path,
 * then sends both in a multipart POST to create an app or a PUT to replace one. Every request
 * except the one in authenticate goes through http_client.
 */
package com.renvovia.build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the build service's version 1 endpoints. One HttpClient is reused for every call, and
 * auth_token is sent with each authenticated request.
 */
public class PhoneGapBuildApi extends DreamweaverBase {

	/**
	 * Starts null until authenticate or check_authentication stores a token; send_json,
	 * update_application_from_file and the with_auth_token helpers all read it.
	 */
	protected String auth_token = null;
	/**
	 * Path that authenticate writes the token response or its error message to, through
	 * write_json.
	 */
	public String json_file = "";
	protected HttpClient http_client;
	protected String host = "https://build.renvovia.com";
	protected int port = 443;
	
	/**
	 * Joined to host with a slash, giving URLs such as host/api/v1/apps.
	 */
	protected String api_version = "api/v1";
	/**
	 * Sent as app_source on the token request, the check, and the GET and POST helpers.
	 */
	public String appSource = "dw";
	
	final String default_title = "PhoneGap Build Project";
	final String default_package_name = "com.example.app";
	final String default_version = "1.0.0";
	final String default_description = "PhoneGap Application";
	final Boolean default_debug = false;
	/**
	 * With null key defaults, no key for a platform is sent unless a caller supplies one.
	 */
	final Integer default_ios_key = null;
	final Integer default_android_key = null;
	final Integer default_blackberry_key = null;
	
	public PhoneGapBuildApi() {
		http_client = new DefaultHttpClient();
	}
	
	/**
	 * Stores the given token, then calls the API root with it and returns the HTTP status code, so
	 * a caller can tell whether the token is accepted; the token stays stored whatever the status.
	 */
	protected int check_authentication(String auth_token) throws Exception { 
	
		// The trailing "?" lets the appended "&auth_token=" start the query, giving
		// host/api/v1?&auth_token=...&app_source=dw.
		HttpGet get = new HttpGet(
			host + "/" + api_version + "?"
		);
		
		this.auth_token = auth_token;
		URI query = get.getURI();
		get.setURI(new URI(query.toString() + "&auth_token=" + URLEncoder.encode(this.auth_token, "UTF-8")));

		URI newquery = get.getURI();
		get.setURI(new URI(newquery.toString() + "&app_source=" + URLEncoder.encode(appSource, "UTF-8")));

		HttpResponse response = http_client.execute(get);		
		StatusLine status = response.getStatusLine();
		// The body is read to its end, so the shared client's one connection is free for the next
		// request.
		EntityUtils.consume(response.getEntity());
		
		return status.getStatusCode();
	}
	
	/**
	 * Requests host/token on a separate client with the given credentials, writes the raw response
	 * to json_file and keeps its token in auth_token. Failures are caught, not thrown, so the
	 * caller learns the outcome only from json_file or auth_token.
	 */
	protected void authenticate(String username, String password) throws Exception {
		
		DefaultHttpClient l_http_client = new DefaultHttpClient();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
		// ANY_HOST with port -1 makes the credentials answer a challenge from any host and port.
		l_http_client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1),creds);
		
		debug_log("Accessing: " + host + "/token");
		
		HttpPost post = new HttpPost(host + "/token?app_source=" + URLEncoder.encode(appSource, "UTF-8"));
		
		try {
		  HttpResponse status = l_http_client.execute(post);
		  HttpEntity entity = status.getEntity();
		  String json = EntityUtils.toString(entity);
		  
		  // The body is written before parsing; if it is not valid JSON, the outer catch then
		  // overwrites the file with its error message.
		  write_json(json_file, json);
		  JSONObject json_object = new JSONObject(json);
		  debug_log(json_object.has("token") ? "token received" : json_object.toString());
		  
		  try { 
			  // get() throws when the token key is absent, and the inner catch leaves auth_token
			  // as it was.
			  auth_token = json_object.get("token").toString();
		  } catch (Exception e) {
			  // no token in the response; keep the current one
		  }
		  
		  return;
		} catch(Exception e) { 
			// Any failure in the try ends here, including write or parse errors, and this text is
			// what json_file then holds.
			String message = "{error:'Authentication Failure. Could not connect to server.'}";
			debug_log(message);
			write_json(json_file, message);
			return;
		}
		
	}
	
	/**
	 * As for GET, the token and app source go in the query, so the URI must already have a query
	 * part begun with "?". Returns the response's body.
	 */
	protected String post_json_with_auth_token(HttpPost post) throws IOException {	 
		URI query = post.getURI();
		// For example, a URI ending in "/apps?" becomes "/apps?&auth_token=...&app_source=dw".
		post.setURI(URI.create(query.toString() + "&auth_token=" + URLEncoder.encode(auth_token, "UTF-8") + "&app_source=" + URLEncoder.encode(appSource, "UTF-8")));
		HttpResponse response = http_client.execute(post);
		String json = EntityUtils.toString(response.getEntity());
		return json;
	}
	
	/**
	 * Appends the token and app_source like check_authentication, executes the GET and returns the
	 * raw body without checking the status, so callers parse whatever the server sent, error
	 * bodies included.
	 */
	protected String get_json_with_auth_token(HttpGet get) throws Exception {  
		
		URI query = get.getURI();
		get.setURI(new URI(query.toString() + "&auth_token=" + URLEncoder.encode(auth_token, "UTF-8")));

		URI newquery = get.getURI();
		get.setURI(new URI(newquery.toString() + "&app_source=" + URLEncoder.encode(appSource, "UTF-8")));
		
		// Logs the URI as it was before the token was appended.
		debug_log(query.toString());
		
		HttpResponse response = http_client.execute(get);		
		String json = EntityUtils.toString(response.getEntity());
		
		System.out.println(json);
		
		return json;
	}
	
	/**
	 * Like post_json_with_auth_token, but the answer is only read to its end, which frees the
	 * shared client's connection.
	 */
	protected void send_json(HttpPost post) throws Exception {  
		
		URI query = post.getURI();
		post.setURI(URI.create(query.toString() + "&auth_token=" + URLEncoder.encode(auth_token, "UTF-8") + "&app_source=" + URLEncoder.encode(appSource, "UTF-8")));
		HttpResponse response = http_client.execute(post);
		// The status is discarded; only an exception from execute reports a failure.
		EntityUtils.consume(response.getEntity());
		
	}
		
	/**
	 * Overwrites filename with json, using FileWriter and so the platform's default charset.
	 */
	public void write_json(String filename, String json) throws Exception {
		debug_log("writing to file: " + filename);
		FileWriter fstream = new FileWriter(filename);
		BufferedWriter write = new BufferedWriter(fstream);
		write.write(json);
		write.close();
	}
	/**
	 * Treats null and zero length alike, so update_application_from_file falls back to a default
	 * for either.
	 */
	protected boolean string_empty(String string) {
		return (string == null || string.length() == 0) ? true : false;
	}
	
	protected boolean is_null(Object object) { 
		return (object == null) ? true : false;
	}
	
	/**
	 * Serialises the map as JSON object text, recursing into nested HashMap values. Keys and string
	 * values are quoted and escaped by JSONObject.quote. Key order follows HashMap iteration, so it
	 * is unspecified. For example, {debug=false} gives {"debug": false}, and an empty map gives "{}".
	 */
	public String build_json(HashMap json_data) {
        String current_string = "";
        Set set = json_data.entrySet();
        Iterator i = set.iterator(); 
 
        while(i.hasNext()) {
        	
           Map.Entry entry = (Map.Entry)i.next(); 
           
           if(entry.getValue() instanceof HashMap) { 
        	   // A nested map recurses with no space after the colon, unlike plain values;
        	   // {keys={ios=3}} gives {"keys":{"ios": 3}}.
        	   current_string += JSONObject.quote(String.valueOf(entry.getKey())) + ":" + build_json((HashMap)entry.getValue());
        	   current_string += (i.hasNext()) ? "," : "";
           } else { 
	           current_string += JSONObject.quote(String.valueOf(entry.getKey())) + ": "; 
	           current_string += return_correct_type(entry.getValue());
	           // hasNext spots the last entry, so commas go only between entries.
	           current_string += (i.hasNext()) ? "," : "";
           }
        }
 
        return "{" + current_string + "}"; 
	}
	
	/**
	 * Booleans and Integers are emitted bare and null as the literal null. Anything else is quoted
	 * and escaped from toString(), so a Long 5 becomes "5".
	 */
	protected Object return_correct_type(Object obj) {
		if(obj == null) { 
			return "null";
		}
		if(obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue() ? "true" : "false";
		}
		if(obj instanceof Integer) { 
			return Integer.toString((Integer)obj);
		} 
		return JSONObject.quote(obj.toString());
	}
	
	/**
	 * Depth-first walk returning every file and directory under dir, each directory just before
	 * its contents. A plain file path returns just that file; a missing path gives an empty list.
	 */
	public ArrayList<File> list_files(String dir) {
		File handle = new File(dir);
		ArrayList<File> file_list = new ArrayList<File>();

		// listFiles gives null for a path that is not a directory or cannot be read, which picks
		// the branches below.
		File[] children = handle.listFiles();
		
		if (children != null) {
			System.out.println("file " + children.length);
			
			for (int i=0; i < children.length; i++) {            
				System.out.println(children[i].getAbsolutePath());
				file_list.add(children[i]);
				
				if(children[i].isDirectory()) {
					file_list.addAll(list_files(children[i].getAbsolutePath()));
				}
			} 
			return file_list;
		} else if (handle.isFile()) {
			file_list.add(handle);
		}
		return file_list;
	}
	
	/**
	 * Zips everything under dir_to_zip into output_path, naming entries relative to dir_to_zip
	 * through relative_path.
	 */
	public void create_zip(String dir_to_zip, String output_path) throws Exception {
		ArrayList<File> file_list = list_files(dir_to_zip);
		debug_log(file_list.toString());
		_create_zip(output_path, dir_to_zip, file_list);
	}
	
	/**
	 * Copies each regular file into its own entry through a 2048-byte buffer; directories and
	 * files named ProjectSettings are left out.
	 */
	private void _create_zip(String output_path, String base_dir, ArrayList<File> file_list) throws Exception {
		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(output_path);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	    byte data[] = new byte[BUFFER];
			
		for(int i = 0; i < file_list.size(); i++) {
			System.out.println("Adding: " + file_list.get(i).getAbsolutePath());
			
			File tmp = new File(file_list.get(i).getAbsolutePath());
			// Directories from list_files are skipped; their files come as separate entries.
			if(!tmp.isFile()) continue;
            if(tmp.getName().equals("ProjectSettings")) continue;
            
            
            FileInputStream fi = new FileInputStream(file_list.get(i).getAbsolutePath());
			origin = new BufferedInputStream(fi, BUFFER);
 
			ZipEntry entry = new ZipEntry(relative_path(base_dir, file_list.get(i).getAbsolutePath()));         
			out.putNextEntry(entry);
			int count;
	 
			while((count = origin.read(data, 0, BUFFER)) != -1) {               
			   out.write(data, 0, count);            
			} 
	        // Only the input is closed per entry; closing out after the loop finishes the archive
	        // and its file.
	        origin.close();    
        }
		out.close();
	}
	
	/**
	 * Counts the leading path names shared by dir and current_path, rebuilds that prefix with
	 * separators, adds a root on Mac OS or Windows, and keeps current_path from the separator
	 * ending the prefix, with a dot in front. On Mac OS, dir /u/p and current_path /u/p/www/a.js
	 * give prefix "/u/p/" of length 5, so the result is "./www/a.js".
	 */
	public String relative_path(String dir, String current_path) {
		String path_sep = File.separator;
		
		// current_path is absolute, so dir is made absolute too before the two are compared.
		ArrayList<String> dir_ = split_path(new File(dir).getAbsolutePath());
		ArrayList<String> current_path_ = split_path(current_path);
		
		ArrayList<String> relative_path = new ArrayList<String>();
		String relative_path_match = "";
		
		for(int i = 0; i < dir_.size(); i++) { 
			if(current_path_.size() >= i && current_path_.get(i).equals(dir_.get(i))) { 
				relative_path_match += current_path_.get(i) + path_sep;
			} else { 
				break;
			}			
		}
		
		// On Mac OS the root "/" is added back, since split_path drops the root's empty name.
		relative_path_match = (System.getProperty("os.name").startsWith("Mac OS")) ? "/" + relative_path_match : relative_path_match;
		// On Windows the three characters c:\ are counted for the drive root that split_path
		// drops.
		relative_path_match = (System.getProperty("os.name").startsWith("Windows")) ? "c:\\" + relative_path_match : relative_path_match;

		// The -1 keeps the prefix's last separator, which the dot then precedes.
		return "." + current_path.substring(relative_path_match.length()-1);
	}
	
	/**
	 * Splits a path into its names from root to leaf by climbing getParentFile; the climb stops at
	 * a parent with an empty name, so the root is left out. For example, /u/p/a.js gives [u, p,
	 * a.js].
	 */
	public ArrayList<String> split_path(String path) {
		File file = new File(path);
		ArrayList<String> path_pieces = new ArrayList<String>();
		path_pieces.add(file.getName());
		
		File piece;
		// Each step rebuilds the parent from its absolute path, so a relative input is resolved
		// against the working directory as the climb goes on.
		while((piece = file.getParentFile()) != null && file.getParentFile().getName().length() > 0) {
			path_pieces.add(piece.getName());
			file = new File(piece.getAbsolutePath());
		}
		
		Collections.reverse(path_pieces);
		
		return path_pieces;		
	}

	// GET api/v1/keys
	public JSONObject get_keys() throws JSONException {		
		// Failures, including a body that is not JSON, come back as an error object rather than
		// being thrown.
		HttpGet get_keys = new HttpGet(host + "/" + api_version + "/keys?");		
		try {
			return new JSONObject(get_json_with_auth_token(get_keys));
		} catch (Exception e) {
			return new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
	}
	
	// GET api/v1/keys followed directly by the platform
	public JSONObject get_keys(String platform) throws JSONException {		
		// The platform follows "keys" with no slash, so a caller wanting keys/ios must pass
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
			// Unlike the other getters, failures are rethrown as a JSONException whose message is
			// the error object's text.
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
		
	/**
	 * Returns the server's body whatever its status, or an error JSON if zipping fails; I/O
	 * failures while sending are thrown.
	 */
	public String update_application_from_file(boolean create, String title, String package_name, String version, String description, Boolean debug, 
			                                Integer ios_key, Integer android_key, Integer blackberry_key, String project_dir, String output_path,
			                                Integer app_id) throws Exception {
		
		// Null or empty strings and a null debug take the defaults; a null key stays null because
		// its default is null.
		title = (string_empty(title)) ? default_title : title;
		package_name = (string_empty(package_name)) ? default_package_name : package_name;
		version = (string_empty(version)) ? default_version : version;
		description = (string_empty(description)) ? default_description : description;
		debug = (is_null(debug)) ? default_debug : debug;
		ios_key = (is_null(ios_key)) ? default_ios_key : ios_key;
		android_key = (is_null(android_key)) ? default_android_key : android_key;
		blackberry_key = (is_null(blackberry_key)) ? default_blackberry_key : blackberry_key;
		
		// Tells the service the app comes from the uploaded file.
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
		
		// The settings become text before zipping so they can be logged and sent as the data part.
		String json = build_json(json_data); 
		debug_log(json);

		try {
			debug_log("Attempting to create zip:" + output_path);
			debug_log("Zipping contents of: " + project_dir);
			create_zip(project_dir, output_path);
		} catch (Exception e) { 
			// A zip failure is returned, not thrown, as {"error": 404, "message": "..."} in
			// HashMap order.
			HashMap json_message = new HashMap();
			json_message.put("error", 404);
			json_message.put("message", "Failed to upload application. Unable to create zip file. Reason: " + e.getMessage());
			String message = build_json(json_message);
			debug_log(message);
			return message;
		}
		
		// The settings go as the data part and the zip as the file part.
		MultipartEntity post_entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		post_entity.addPart("data", new StringBody(json));
		post_entity.addPart("file", new FileBody(new File(output_path)));
		
		if(create) {
		
			// The token is put straight into the query here rather than through
			// post_json_with_auth_token, and app_source is not added.
			HttpPost post = new HttpPost(host + "/" + api_version + "/" + "apps" + "?auth_token=" + auth_token);
			debug_log(host + "/" + api_version + "/" + "apps");
			post.setEntity(post_entity);
	
			HttpResponse response = http_client.execute(post);		
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			return result;
		
		} else {
			
			// app_id is concatenated as it stands, so it must be set when create is false.
			HttpPut put = new HttpPut(host + "/" + api_version + "/" + "apps" + "/" + app_id + "?auth_token=" + auth_token);
			debug_log(host + "/" + api_version + "/" + "apps" + "/" + app_id);
			put.setEntity(post_entity);
	
			HttpResponse response = http_client.execute(put);		
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			return result;
		}
	}

}
