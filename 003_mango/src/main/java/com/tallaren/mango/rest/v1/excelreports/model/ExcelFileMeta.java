package com.tallaren.mango.rest.v1.excelreports.model;

import java.util.Set;

/**
 * An uploaded template file: its store, name, size, URL and the named ranges it holds.
 */
public class ExcelFileMeta {

	private final String fileStoreName;
	private final String filename;
	private final long size;
	private final String url;
	private final Set<String> namedRanges;

	public ExcelFileMeta(String fileStoreName, String filename, long size, String url, Set<String> namedRanges) {
		this.fileStoreName = fileStoreName;
		this.filename = filename;
		this.size = size;
		this.url = url;
		this.namedRanges = namedRanges;
	}

	public String getFileStoreName() {
		return fileStoreName;
	}

	public String getFilename() {
		return filename;
	}

	public long getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public Set<String> getNamedRanges() {
		return namedRanges;
	}
}
