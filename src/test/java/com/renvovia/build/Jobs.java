package com.renvovia.build;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Runs jobs as the launcher does: the agent, then DreamweaverPlugin.main, and reads the --output
 * file back.
 */
public class Jobs {

	static {
		try {
			SocketOptionsAgent.agentmain(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject run(String... args) throws Exception {
		File output = File.createTempFile("output", ".json");
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "--output";
		all[args.length + 1] = output.getPath();
		DreamweaverPlugin.main(all);
		return new JSONObject(Files.readString(output.toPath()));
	}

	static int free_port() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void wait_for_port(int port) throws Exception {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing answers on port " + port);
	}
}
