package com.renvovia.build.webos;

import com.renvovia.build.DreamweaverBase;
import com.renvovia.build.ProcessResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.future.ConnectFuture;

public class WebOsEmulator extends DreamweaverBase{
	
	//start info about the emulator to connect to
	public String host = "localhost";
	public int port = 5522;
	String user = "root";
	String password = "";
	/**
	 * In seconds, used as the default install timeout while a freshly launched emulator boots.
	 */
	long MAX_TIME = 420;
	//end info about emulator
	
	public String path;
	public String emulator_type;
	public String log_file = null;
	
	static boolean DEBUG = true;

	//command line utilties that come with the sdk
	public String palm_install = null;
	public String palm_emulator = null;
	public String palm_launch = null;
	
	public static void main(String[] args) throws Exception {
		
		WebOsEmulator emulator = new WebOsEmulator();
		emulator.path = "/opt/PalmSDK/0.1/bin";
		emulator.emulator_type = "SDK 3.0.5.676 (1024x768)";
		emulator.log_file = "/Users/jdoe/webos_log.txt";
		
		// run install
		String ipk = "/Users/jdoe/Downloads/com.example.app_1.0.0_all.ipk";
		String package_to_run = "com.example.app";
		// once install is done try to run the app
		try{
			emulator.start_install_and_run(ipk, package_to_run);
			debug_log("complete");
		}catch (Exception e) {
			debug_log(e.getMessage());
		}
	}
	
	public WebOsEmulator(){
		// Off Mac, the SDK tools are invoked through their .bat wrappers.
		if(isMac()){
			palm_emulator = "palm-emulator";
			palm_install = "palm-install";
			palm_launch = "palm-launch";
		}else{
			palm_emulator = "palm-emulator.bat";
			palm_install = "palm-install.bat";
			palm_launch = "palm-launch.bat";
		
		}
	}
	
	/**
	 * builds the command based on the OS that is running
	 * 
	 * @param path Path to the SDK binaries
	 * @param exec executable
	 * @return String
	 * 
	 * @throws Exception
	 */
	static String buildCommand(String path , String exec) throws Exception{
		// Any non-Mac host is treated as Windows and gets a backslash separator.
		if(isMac()){
			return path + "/" + exec;
		}
		return path + "\\" + exec;
	}
	
	/**
	 * Launches the emulator of the configured emulator_type (SDK 3.0.5.676)....
	 * 
	 * @throws Exception if there are issues starting the emulator 
	 * 
	 */
	public void launchEmulator() throws Exception{
		ProcessResult emu_process =  commandLine( new String[]{buildCommand(path,palm_emulator), "--start", emulator_type} );
		
		// Only a positive exit code counts as failure. The tool's stderr, with CRLFs stripped,
		// becomes the exception message.
		if(emu_process.process.exitValue()>0){
			throw new Exception(emu_process.errOut.replaceAll("\r\n", ""));
		}
	}
	
	/**
	 * Lists all the installed emulators that are available in the SDK
	 * 
	 * @return HashMap<Integer, String>  Key: 0 - N and Value: is the Emulator Type/Name
	 * @throws Exception if no VALID images exist
	 */
	public HashMap<Integer, String> listEmulators() throws Exception{
		
		ProcessResult emu_result = 
				commandLine( new String[]{buildCommand(path,palm_emulator), "--list"} );
		String result = emu_result.stdOut;
		String[] list = result.split("\\r?\\n");
		
		// The first line is a header, so an image needs a second one.
		if(list.length < 2) throw new Exception("No valid images found");
		HashMap<Integer, String> emu_list = new HashMap<Integer, String>();
		// Starts at 1 to skip the first output line. The remaining lines become keys 0..N-1, e.g.
		// "header\nA\nB" gives {0=A, 1=B}.
		for(int i =1; i<list.length; i++){
			emu_list.put((i-1), list[i]);
		}
		return emu_list;
	}
	
	/**
	 * installs into an already running emulator f.e. DOES NOT start the emulator 
	 * 
	 * @param String ipk   local path
	 * @param long timeout seconds to keep trying to connect to the emulator
	 * @throws Exception if the application was never installed
	 */
	public void install( String ipk, long timeout ) throws Exception{
		SshClient client = null;
		boolean is_connected = false;
		boolean is_authed = false;
		ProcessResult result = null;
		
		try{
			client = SshClient.setUpDefaultClient();
			debug_log("starting client");
			client.start();
		}catch (Throwable t) {
			throw new Exception(t.getMessage());
		}
		
		try{
			// Kept in seconds so it compares directly with the timeout argument.
			long initial_time = System.currentTimeMillis()/1000;
			long current_time = initial_time;
		
			debug_log("connecting to emulator.");
			debug_log("waiting a total of "+timeout+" seconds ..." );
			// Polls until the deadline. A refused connection or failed password simply retries, but an
			// exception from connect or auth aborts at once. Times are whole seconds, so a timeout of
			// 2 allows one or two attempts.
			while(current_time < (initial_time + timeout) ){
				debug_log("current time "+current_time+" waiting until " + (initial_time + timeout));
				ConnectFuture future = null;
				try{
					future = client.connect(host, port).await();
				} catch(Exception e){
					throw new Exception("failed to connect to the emulator");
				}
				try{
					if( future.isConnected() ){
						debug_log("current times "+current_time+" waiting until "+(initial_time + timeout));
						is_connected = true;
						ClientSession session = future.getSession();
						is_authed = session.authPassword(user, password).await().isSuccess();
						if(is_authed){
							break;
						}
					}
				} catch(Exception e){
					debug_log(e.getMessage());
					throw new Exception("failed to authenticate with the emulator: "+ e.getMessage());
				}

				current_time = System.currentTimeMillis()/1000;
			} // end while
			
			// Auth success breaks out early, so reaching here without both flags means the deadline
			// passed.
			if(!is_connected || !is_authed){ // failed to connect or authenticate
				throw new Exception("failed to connect to the emulator");
			}
		
			// ok can now use palm tools
			result = commandLine( new String[]{ buildCommand(path,palm_install), ipk} );
		
			if(result.process.exitValue()>0){
				throw new Exception(result.errOut.replaceAll("\r\n", ""));
			}
		}finally{
			// closing the client, whether the install worked or not, since its threads would keep
			// the program from ending. Errors while stopping are ignored.
			try{
				client.stop();
			}catch (Throwable t) {
			}
		}
	}

	public void install( String ipk ) throws Exception{
		install(ipk, MAX_TIME);
	}

	/**
	 * run passed package on the emulator
	 * 
	 * @param run_package Id to run (com.foo.bar)
	 * @throws Exception if the package isn't installed on the emu
	 */
	public void run(String run_package) throws Exception{
		ProcessResult result = commandLine( new String[]{buildCommand(path,palm_launch), run_package } );
		if(result.process.exitValue()>0){
			throw new Exception(result.errOut.replaceAll("\r\n", ""));
		}
	}
	
	/**
	 * Installs and runs. Starts emulator if it's not running
	 * 
	 * @param ipk
	 * @param package_to_run 
	 * @return true if package was installed and run
	 * @throws Exception
	 */
	public boolean start_install_and_run(String ipk, String package_to_run) throws Exception{
		File ipk_file = new File(ipk);
		if(!ipk_file.exists()){
			debug_log("file does not exist");
			throw new Exception("file "+ipk+" does not exist.");
		}

		log( build_json("pending", "trying to install application" ) );
		
		try{
			// A short 2-second probe: any failure here is taken to mean the emulator is not
			// running. The emulator is then launched and the install retried with the full
			// MAX_TIME wait.
			install(ipk, 2);
			log( build_json("pending", "installed: "+ package_to_run ) );
		}catch (Exception fail_install_ex) {
			log( build_json("pending", "emulator not running. launching emulator: "+ emulator_type ) );
			launchEmulator();
			
			log( build_json("pending", "trying to install application once emulator has booted" ) );
			install(ipk);
		}
		
		log( build_json("pending", "attempting to run application" ) );
		run(package_to_run);
		log( build_json("complete", "running application" ) );
		return true;
	}
	
	/**
	 * creates a simple json object that has two keys "status" and "message"
	 * 
	 * @param String status_string 
	 * @param String message 
	 * @return JSON
	 */
	public static String build_json(String status_string, String message){
		HashMap<String, String> json_data = new HashMap<String, String>();
		json_data.put( "status", status_string);
		json_data.put( "message", message);
		return build_json(json_data);
	}
	
	/**
	 * creates a generic json object is has no orders
	 * 
	 * @param hash is the object that we want to return
	 * @return a string that represents the hash
	 * 
	 * TODO: add support for arrays
	 */
	public static String build_json(HashMap json_data ){
		String current_string = "";
		
		Set set = json_data.entrySet();
		Iterator i = set.iterator();
		String comma = ",";
		while(i.hasNext()){
			Map.Entry entry = (Map.Entry)i.next();
			if( entry.getValue() instanceof HashMap ){
				// Nested maps are written as nested objects, recursively.
				current_string += "\"" + entry.getKey() + "\":" +  build_json( (HashMap)entry.getValue() );
				// The separator is only added when another entry follows, so there is no trailing
				// comma. Key order follows HashMap iteration and is not fixed.
				current_string +=  (i.hasNext()) ? comma : "";
			}else{
				current_string += "\"" + entry.getKey() + "\": " +  return_correct_type( entry.getValue() ) ;
				current_string +=  (i.hasNext()) ? comma : "";
			}

		}
		return "{" + current_string + "}";
	}
	
	/**
	 * makes sure the data will be returned with proper formating given the type of the object
	 * 
	 * @param Object obj
	 * @return String with proper formating
	 */
	static Object return_correct_type(Object obj){
		// Null becomes the bare JSON literal null, not a quoted string.
		if(obj == null) return "null";
		
		// Only Boolean and Integer are written unquoted. Long, Double and other numbers fall
		// through and come out as quoted strings.
		if(obj instanceof Boolean){
			return Boolean.toString((Boolean)obj);
		}else if(obj instanceof Integer){
			return Integer.toString((Integer)obj);
		}
		// escape backslashes and quotes so the value stays a single json string
		return "\"" + obj.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	/**
	 * Used to debug logs...
	 * 
	 * @param string
	 */
	public static void debug_log(Object string){
		if(DEBUG){
			System.out.println("debug:\t" + String.valueOf(string));
		}
	}
	public void log(String json) throws Exception{
		debug_log("writing to file: "+log_file+" \n\twith contents => "+json);
		// Append is false, so each call replaces the file. The log only ever holds the most recent
		// status object.
		FileWriter fstream = new FileWriter(log_file, false);
		BufferedWriter write = new BufferedWriter(fstream);
		write.write(json);
		write.close();
	}
}
