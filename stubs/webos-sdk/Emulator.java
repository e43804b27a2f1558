/*
 * Stand-in for the webOS emulator, which can't be had here: an SSH server on localhost:5522,
 * built on sshd-core's SshServer, that lets in only root with an empty password. It runs no
 * image; bin/palm-emulator starts it as `java -cp SSHD_CORE:SLF4J Emulator.java IMAGE STATE`,
 * and it runs until it is ended. While it runs, STATE/emulator.pid holds its pid and
 * STATE/image the image it runs.
 */
import java.io.File;
import java.nio.file.Files;

import org.apache.sshd.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class Emulator {

	public static void main(String[] args) throws Exception {
		File state = new File(args[1]);
		state.mkdirs();
		File pid = new File(state, "emulator.pid");

		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(5522);
		// sshd-core 0.14.0 makes a DSA key by default, whose key exchange fails on JDK 17.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(state, "hostkey.ser").getPath(), "RSA", 2048));
		server.setPasswordAuthenticator((user, password, session) -> user.equals("root") && password.isEmpty());
		server.start();

		Files.writeString(new File(state, "image").toPath(), args[0]);
		Files.writeString(pid.toPath(), "" + ProcessHandle.current().pid());
		Runtime.getRuntime().addShutdownHook(new Thread(pid::delete));
		System.out.println("emulator " + args[0] + " listening on localhost:5522");
		Thread.currentThread().join();
	}
}
