package com.renvovia.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

public class WebOsJobsTest {

	static final String sdk = new File("stubs/webos-sdk/bin").getAbsolutePath();
	static final File state = new File(System.getenv("WEBOS_SDK_STATE"));
	static final String image = "SDK 3.0.5.676 (1024x768)";

	@AfterClass
	public static void stop_emulator() throws Exception {
		File pid = new File(state, "emulator.pid");
		if (pid.exists()) {
			ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
		}
	}

	static JSONObject run(String ipk) throws Exception {
		return Jobs.run("--run", "--platform", "webos", "--sdkPath", sdk, "--appPath", ipk, "--device", image, "--target", "com.example.app");
	}

	@Test
	public void listsdksListsTheEmulatorImages() throws Exception {
		JSONObject listed = Jobs.run("--listsdks", "--platform", "webos", "--sdkPath", sdk);
		assertEquals("200", listed.getString("status"));
		assertEquals(image, listed.getJSONObject("emulators").getString("0"));
		assertEquals(2, listed.getJSONObject("emulators").length());

		JSONObject missing = Jobs.run("--listsdks", "--platform", "webos", "--sdkPath", state.getPath());
		assertEquals("404", missing.getString("status"));
		assertEquals("Could not find any valid emulators", missing.getString("reason"));
	}

	@Test
	public void runStartsTheEmulatorOnceThenInstallsAndLaunches() throws Exception {
		new File(state, "running").delete();
		File ipk = new File(Files.createTempDirectory("ipk").toFile(), "com.example.app_1.0.0_all.ipk");
		Files.writeString(ipk.toPath(), "package");

		JSONObject first = run(ipk.getPath());
		assertEquals("complete", first.getString("status"));
		assertEquals("running application", first.getString("message"));
		assertEquals(image, Files.readString(new File(state, "image").toPath()));
		assertEquals("com.example.app", Files.readString(new File(state, "running").toPath()).trim());
		// the SSH clients of the failed probe and of the install are stopped, or their threads would
		// keep the program from ending
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("sshd-")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
		String pid = Files.readString(new File(state, "emulator.pid").toPath());

		assertEquals("complete", run(ipk.getPath()).getString("status"));
		assertEquals(pid, Files.readString(new File(state, "emulator.pid").toPath()));

		JSONObject missing = run(ipk.getPath() + ".gone");
		assertEquals("done", missing.getString("status"));
		assertEquals("Failed to run: file " + ipk.getPath() + ".gone does not exist.; please try again.", missing.getString("message"));
	}
}
