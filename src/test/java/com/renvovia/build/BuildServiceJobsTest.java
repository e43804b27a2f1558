package com.renvovia.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BuildServiceJobsTest {

	static Process service;
	static String host;

	@BeforeClass
	public static void start_service() throws Exception {
		int port = Jobs.free_port();
		host = "http://localhost:" + port;
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/buildservice/BuildService.java",
				"" + port, "dev@example.com:secret", "ios:iPhone Distribution", "android:Play Upload")
				.redirectErrorStream(true).redirectOutput(new File("target/buildservice.log")).start();
		Jobs.wait_for_port(port);
	}

	@AfterClass
	public static void stop_service() {
		service.destroy();
	}

	static String token() throws Exception {
		return Jobs.run("--host", host, "--authorize", "--username", "dev@example.com", "--password", "secret").getString("token");
	}

	static File project(boolean with_index) throws Exception {
		File dir = Files.createTempDirectory("project").toFile();
		new File(dir, "www").mkdir();
		Files.writeString(new File(dir, "www/app.js").toPath(), "var app;");
		Files.writeString(new File(dir, "ProjectSettings").toPath(), "{}");
		if (with_index) Files.writeString(new File(dir, "index.html").toPath(), "<html/>");
		return dir;
	}

	static List<String> entries(File project) throws Exception {
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(project.getParent(), "www.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		entries.sort(null);
		return entries;
	}

	static PhoneGapBuildApi api(String token) {
		PhoneGapBuildApi api = new PhoneGapBuildApi();
		api.host = host;
		api.auth_token = token;
		return api;
	}

	static JSONObject build(String token, File project, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("--host", host, "--build", "--authToken", token,
				"--projectDir", project.getPath(), "--tmpDir", project.getParent()));
		args.addAll(List.of(more));
		return Jobs.run(args.toArray(new String[0]));
	}

	@Test
	public void checkAuthTellsAValidTokenFromABadOneAndAMissingService() throws Exception {
		JSONObject ok = Jobs.run("--host", host, "--checkAuth", "--authToken", token());
		assertEquals(200, ok.getInt("statusCode"));
		assertEquals("Authenticated", ok.getString("statusMessage"));

		JSONObject bad = Jobs.run("--host", host, "--checkAuth", "--authToken", "not-a-token");
		assertEquals(401, bad.getInt("statusCode"));
		assertTrue(bad.getString("statusMessage").contains("token is invalid"));

		JSONObject gone = Jobs.run("--host", "http://localhost:" + Jobs.free_port(), "--checkAuth", "--authToken", "x");
		assertEquals(404, gone.getInt("statusCode"));
		assertTrue(gone.getString("statusMessage").contains("technical issues"));

		// the check leaves the one connection free for a job that follows it in the same run
		assertFalse(Jobs.run("--host", host, "--checkAuth", "--authToken", token(), "--listApps").has("error"));
	}

	@Test
	public void authorizeWritesTheTokenOrTheServicesError() throws Exception {
		assertEquals(32, token().length());
		JSONObject refused = Jobs.run("--host", host, "--authorize", "--username", "dev@example.com", "--password", "wrong");
		assertFalse(refused.has("token"));
		assertTrue(refused.has("error"));
	}

	@Test
	public void buildUploadsTheZippedProjectAndUpdatesIt() throws Exception {
		String token = token();
		File project = project(true);
		JSONObject created = build(token, project, "--create");
		int id = created.getInt("id");
		assertEquals("pending", created.getJSONObject("status").getString("android"));
		assertEquals(id, new JSONObject(Files.readString(new File(project, "ProjectSettings").toPath())).getInt("id"));
		assertEquals(List.of("./index.html", "./www/app.js"), entries(project));

		assertEquals(id, build(token, project, "--appId", "" + id).getInt("id"));
		// a project folder named relative to the working folder
		File here = Files.createTempDirectory(Path.of(""), "project").toFile();
		try {
			Files.writeString(new File(here, "index.html").toPath(), "<html/>");
			Jobs.run("--host", host, "--build", "--authToken", token, "--appId", "" + id, "--projectDir", here.getPath(), "--tmpDir", project.getParent());
			assertEquals(List.of("./index.html"), entries(project));
		} finally {
			new File(here, "index.html").delete();
			new File(here, "ProjectSettings").delete();
			here.delete();
		}
		assertTrue(build(token, project, "--appId", "999").has("error"));
	}

	@Test
	public void buildStatusPollsUntilNoPlatformIsPending() throws Exception {
		String token = token();
		int id = build(token, project(false), "--create").getInt("id");
		JSONObject status = Jobs.run("--host", host, "--buildStatus", "--authToken", token, "--appId", "" + id);
		for (String platform : new String[] {"ios", "android", "blackberry", "symbian", "webos"}) {
			JSONObject p = status.getJSONObject(platform);
			assertEquals("error", p.getString("status"));
			assertEquals("false", p.getString("signed"));
			assertTrue(p.getString("error").contains("index.html"));
		}
	}

	@Test
	public void listAppsMapsAppsToIdAndTitleOrShowsOne() throws Exception {
		String token = token();
		int id = build(token, project(true), "--create").getInt("id");
		File project = project(true);
		String title = "The \"Daily\" App";
		int quoted = new JSONObject(api(token).update_application_from_file(true, title, null, null, null, true, null, null, null,
				project.getPath(), project.getParent() + "/www.zip", null)).getInt("id");
		JSONObject apps = Jobs.run("--host", host, "--listApps", "--authToken", token);
		int listed = 0;
		for (String key : apps.keySet()) {
			int app = apps.getJSONObject(key).getInt("id");
			listed += app == id || app == quoted ? 1 : 0;
			assertEquals(app == quoted ? title : "PhoneGap Build Project", apps.getJSONObject(key).getString("title"));
		}
		assertEquals(2, listed);
		assertEquals(id, Jobs.run("--host", host, "--listApps", "--authToken", token, "--appId", "" + id).getInt("id"));
	}

	@Test
	public void downloadWritesThePackageOrTheFailure() throws Exception {
		String token = token();
		File project = project(true);
		int id = build(token, project, "--create").getInt("id");
		// the first read after the upload still shows every platform pending
		Jobs.run("--host", host, "--listApps", "--authToken", token, "--appId", "" + id);
		String path = Jobs.run("--host", host, "--listApps", "--authToken", token, "--appId", "" + id)
				.getJSONObject("download").getString("android");
		File dest = new File(project.getParent(), "app.apk");
		JSONObject done = Jobs.run("--download", "--url", host + path + "?auth_token=" + token, "--dest", dest.getPath());
		assertEquals("finished", done.getString("state"));
		assertArrayEquals(Files.readAllBytes(new File(project.getParent(), "www.zip").toPath()), Files.readAllBytes(dest.toPath()));

		JSONObject failed = Jobs.run("--download", "--url", "http://localhost:" + Jobs.free_port() + "/x", "--dest", dest.getPath());
		assertTrue(failed.getBoolean("error"));
		assertTrue(failed.getString("message").startsWith("Download failed: "));
	}

	@Test
	public void postsSendTheTokenAndReadTheAnswer() throws Exception {
		PhoneGapBuildApi api = api(token());
		File project = project(true);
		File zip = new File(project.getParent(), "www.zip");
		api.create_zip(project.getPath(), zip.getPath());
		MultipartEntity upload = new MultipartEntity();
		upload.addPart("data", new StringBody("{\"title\": \"PhoneGap Build Project\"}"));
		upload.addPart("file", new FileBody(zip));
		int before = api.get_apps().getJSONArray("apps").length();

		HttpPost send = new HttpPost(host + "/api/v1/apps?");
		send.setEntity(upload);
		api.send_json(send);
		HttpPost post = new HttpPost(host + "/api/v1/apps?");
		post.setEntity(upload);
		assertTrue(new JSONObject(api.post_json_with_auth_token(post)).has("id"));
		assertEquals(before + 2, api.get_apps().getJSONArray("apps").length());
	}

	@Test
	public void getKeysReturnsTheServicesKeys() throws Exception {
		PhoneGapBuildApi api = api(token());
		assertEquals(2, api.get_keys().getJSONArray("keys").length());
		JSONObject ios = api.get_keys("/ios").getJSONArray("keys").getJSONObject(0);
		assertEquals("iPhone Distribution", ios.getString("title"));
		assertEquals(1, api.get_keys("/ios").getJSONArray("keys").length());
	}
}
