package com.photoselector.model;

import java.io.Serializable;

/** Stand-in for the photo selector library's picked photo (library screen, see PhotoSelectorActivity). */
public class PhotoModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String originalPath;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}
}
