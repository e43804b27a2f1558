package com.renvovia.build;

/**
 * What commandLine hands back: the started process, and the lines it printed on stdout and stderr
 * once it has been read to the end.
 */
public class ProcessResult {
	public Process process;
	public String stdOut = "";
	public String errOut = "";
}
