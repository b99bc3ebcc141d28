/*
 * Formats byte counts as grouped numbers or in binary units, always with English separators
 * whatever the default locale.
 */
package EvdeMex.support;

import java.util.Locale;

/**
 * Number formats for the datafile's metadata and the upload's progress line.
 */
public class ByteFormat{
	
	// Comma thousands separators: 3600000000 gives "3,600,000,000".
	public static String formatSize(long value){
		return String.format(Locale.ENGLISH, "%,d", value);
	}
	// Binary units with two decimals: "512 bytes", "1.50 MiB".
	public static String formatBytes(long bytes){
		if(bytes < 1024){
			return bytes + " bytes";
		}
		String[] units = {"KiB", "MiB", "GiB", "TiB"};
		double size = bytes / 1024.0;
		int unit = 0;
		// Stops at TiB, so 2^50 bytes gives "1024.00 TiB"; 1572864 bytes is 1536 KiB, divided once
		// more to 1.50 MiB.
		while(size >= 1024 && unit < units.length - 1){
			size /= 1024;
			unit++;
		}
		return String.format(Locale.ENGLISH, "%.2f %s", size, units[unit]);
	}
}
