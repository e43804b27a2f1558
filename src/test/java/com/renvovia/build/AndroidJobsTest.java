package com.renvovia.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AndroidJobsTest {

	static final String sdk = new File("stubs/android-sdk").getAbsolutePath();
	static final File state = new File(System.getenv("ANDROID_SDK_HOME"), ".android");
	static File apk;

	@BeforeClass
	public static void build_apk() throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\">"
				+ "<application><activity android:name=\".MainActivity\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
				+ "</intent-filter></activity></application></manifest>");
		apk = new File(dir, "app.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk").directory(dir).inheritIO().start();
		assertEquals(0, aapt.waitFor());
	}

	@AfterClass
	public static void stop_emulators() throws Exception {
		File[] emulators = new File(state, "emulators").listFiles();
		for (File emulator : emulators == null ? new File[0] : emulators) {
			long pid = Long.parseLong(Files.readString(new File(emulator, "pid").toPath()).trim());
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
		}
	}

	static JSONObject create_avd(String target, String name) throws Exception {
		return Jobs.run("--createAVD", "--sdkPath", sdk, "--target", target, "--name", name);
	}

	static JSONObject list() throws Exception {
		return Jobs.run("--listsdks", "--platform", "android", "--sdkPath", sdk);
	}

	static String named(JSONArray items, String name) {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("name").equals(name)) return items.getJSONObject(i).toString();
		}
		return null;
	}

	@Test
	public void listsdksListsTargetsWithASystemImageAvdsAndDevices() throws Exception {
		create_avd("android-17", "listed");
		JSONObject sdks = list();
		assertEquals("[{\"name\":\"1\",\"version\":\"Android 4.2.2\"}]", sdks.getJSONArray("targets").toString());
		assertEquals("{\"name\":\"listed\",\"version\":\"Android 4.2.2\"}", named(sdks.getJSONArray("avds"), "listed"));
		assertTrue(sdks.has("devices"));

		JSONObject missing = Jobs.run("--listsdks", "--platform", "android", "--sdkPath", sdk + "/platforms");
		assertEquals("noplatformtools", missing.getString("message"));
	}

	@Test
	public void createAVDCreatesOrReportsAnUnknownTarget() throws Exception {
		JSONObject created = create_avd("1", "created");
		assertTrue(created.getBoolean("success"));
		assertEquals("AVD created", created.getString("message"));
		assertTrue(named(list().getJSONArray("avds"), "created") != null);

		JSONObject refused = create_avd("99", "refused");
		assertTrue(refused.getBoolean("error"));
		assertEquals("Could not create AVD", refused.getString("message"));
	}

	@Test
	public void launchavdmanagerStartsTheSdksAvdManager() throws Exception {
		File started = new File(state, "avd-manager-started");
		started.delete();
		DreamweaverPlugin.main(new String[] { "--launchavdmanager", "--sdkPath", sdk });
		for (int i = 0; i < 50 && !started.exists(); i++) Thread.sleep(100);
		assertTrue(started.exists());
	}

	@Test
	public void commandsThatFillStderrBeforeClosingStdoutAreReadToTheEnd() throws Exception {
		// more than a pipe holds goes to stderr first; timeout ends the command should it block
		ProcessResult result = DreamweaverBase.commandLine(new String[] { "timeout", "20", "sh", "-c",
				"yes \"$(printf %01000d 0)\" | head -n 100 >&2; echo done" });
		assertEquals("done\r\n", result.stdOut);
		assertEquals(100 * 1002, result.errOut.length());
	}

	@Test
	public void runStartsTheEmulatorOnceAndInstallsAndRunsTheApp() throws Exception {
		create_avd("1", "runner");
		JSONObject first = Jobs.run("--run", "--platform", "android", "--sdkPath", sdk, "--appPath", apk.getPath(), "--device", "runner");
		assertTrue(first.getBoolean("success"));
		String logs = first.getJSONArray("logs").toString();
		assertTrue(logs.contains("Starting emulator: runner"));
		assertTrue(logs.endsWith("\"Application running\"}]"));

		String device = named(list().getJSONArray("devices"), "runner");
		assertTrue(device, device.contains("\"isDevice\":false"));
		String serial = new JSONObject(device).getString("serial");
		assertEquals("com.example.app/.MainActivity", Files.readString(new File(state, "emulators/" + serial + "/running").toPath()).trim());

		JSONObject again = Jobs.run("--run", "--platform", "android", "--sdkPath", sdk, "--appPath", apk.getPath(), "--device", "runner");
		assertTrue(again.getJSONArray("logs").toString().contains("Found running emulator"));

		new File(state, "devices/0123456789ABCDEF").mkdirs();
		JSONObject phone = Jobs.run("--run", "--platform", "android", "--sdkPath", sdk, "--appPath", apk.getPath(), "--device", "0123456789ABCDEF");
		assertTrue(phone.getJSONArray("logs").toString().contains("Found device"));
		assertTrue(phone.getBoolean("success"));
	}
}
