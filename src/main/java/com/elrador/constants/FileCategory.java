/*
 * Turns an integer back into its file category by ordinal, or null when out of range.
 */
package com.elrador.constants;

public enum FileCategory {
	Music,
	Other,
	Photo,
	Document,
	Video;
	
	public static FileCategory getFileType(int ordinalValue) {
		for (FileCategory fileType : FileCategory.values()) {
			if (fileType.ordinal() == ordinalValue) {
				return fileType;
			}
		}
		return null;
	}
}
