package com.renvovia.build;

import java.nio.channels.SocketChannel;

/**
 * Started by the launcher before DreamweaverPlugin.main (Launcher-Agent-Class in the jar's
 * manifest). JDK 17's jdk.net module picks its socket options by os.name, so a Linux JDK started
 * as on a Mac (-Dos.name="Mac OS X") looks for the Mac's class, which it lacks, and every socket
 * fails. Here the socket options are set up under the name of the JDK's own system, then os.name
 * is put back, so the program still sees a Mac.
 */
public class SocketOptionsAgent {

	public static void agentmain(String args) throws Exception {
		String os_name = System.getProperty("os.name");
		if (!os_name.startsWith("Mac") || has_class("jdk.net.MacOSXSocketOptions") || !has_class("jdk.net.LinuxSocketOptions")) {
			return;
		}
		System.setProperty("os.name", "Linux");
		try {
			SocketChannel.open().close();
		} finally {
			System.setProperty("os.name", os_name);
		}
	}

	private static boolean has_class(String name) {
		try {
			Class.forName(name, false, SocketOptionsAgent.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
