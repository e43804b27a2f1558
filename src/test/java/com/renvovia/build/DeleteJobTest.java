package com.renvovia.build;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DeleteJobTest {

	@Test
	public void deletesEveryFileUnderThePath() throws Exception {
		File dir = Files.createTempDirectory("delete").toFile();
		File top = new File(dir, "index.html");
		File nested = new File(dir, "www/js/app.js");
		nested.getParentFile().mkdirs();
		Files.write(top.toPath(), "<html/>".getBytes());
		Files.write(nested.toPath(), "var a;".getBytes());

		DreamweaverPlugin.main(new String[] { "--delete", "--file", dir.getPath() });

		assertFalse(top.exists());
		assertFalse(nested.exists());
	}
}
