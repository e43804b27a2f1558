package com.renvovia.build.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Client of an emulator's console, a line protocol over TCP. Each reply ends in a line "OK", or in
 * a line beginning "KO:" on error.
 */
public class AndroidShell {

	private Socket socket;
	private BufferedReader input;
	private PrintWriter output;

	/**
	 * Connects and reads the console's greeting up to its closing OK.
	 */
	public AndroidShell(String host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(5000);
		input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		output = new PrintWriter(socket.getOutputStream(), true);
		readReply();
	}

	/**
	 * Returns the exchange as a console session shows it: the command, then the reply's lines up
	 * to the closing OK/KO line, joined with "\n". For "avd name" line 1 holds the AVD's name.
	 */
	public String sendCommand(String command) throws IOException {
		output.print(command + "\r\n");
		output.flush();
		return command + "\n" + readReply();
	}

	private String readReply() throws IOException {
		StringBuilder reply = new StringBuilder();
		String line;
		while ((line = input.readLine()) != null) {
			reply.append(line);
			if (line.equals("OK") || line.startsWith("KO:")) {
				return reply.toString();
			}
			reply.append("\n");
		}
		throw new IOException("console closed");
	}

	public void disconnect() throws IOException {
		socket.close();
	}

}
