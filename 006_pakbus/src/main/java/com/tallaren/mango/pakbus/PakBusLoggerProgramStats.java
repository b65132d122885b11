/*
 * Holds a program name and its compile result as two plain strings, filled either by the
 * two-argument constructor or by setters after the empty one.
 */
package com.tallaren.mango.pakbus;

/**
 * The logger's current program and its compile result for DWR conversion.
 */
public class PakBusLoggerProgramStats {

	private String programName;
	private String compileResult;

	public PakBusLoggerProgramStats() {
	}

	public PakBusLoggerProgramStats(String programName, String compileResult) {
		this.programName = programName;
		this.compileResult = compileResult;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getCompileResult() {
		return compileResult;
	}

	public void setCompileResult(String compileResult) {
		this.compileResult = compileResult;
	}
}
