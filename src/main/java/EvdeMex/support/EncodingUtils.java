/*
 * Static helpers that read UTF-8 text, pull labelled values out of it, and turn bytes and images
 * into gzip and base64 forms for the datafile.
 */
package EvdeMex.support;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * File, text and byte helpers used when reading the read-me and building the datafile.
 */
public class EncodingUtils{
	
	/**
	 * Decodes as UTF-8 whatever the platform charset is; the caller must close the reader.
	 */
	public static InputStreamReader openTextReader(String path) throws IOException{
		return new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
	}
	// The trimmed rest of the first line that starts with label, or null when no line does.
	public static String readValueAfter(BufferedReader reader, String label) throws IOException{
		String line;
		// Lines up to and including the match are consumed, so successive calls on one reader must
		// ask for labels in the order they appear; a label above the current position is not
		// found.
		while((line = reader.readLine()) != null){
			if(line.startsWith(label)){
				return line.substring(label.length()).trim();
			}
		}
		return null;
	}
	public static byte[] gzip(byte[] data) throws IOException{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream, done here by try-with-resources, writes the gzip trailer, so the
		// bytes are taken only after it.
		try(GZIPOutputStream out = new GZIPOutputStream(bytes)){
			out.write(data);
		}
		return bytes.toByteArray();
	}
	public static void writeBytes(String path, byte[] data) throws IOException{
		Files.write(Paths.get(path), data);
	}
	// Base64 lines end in CRLF, the last one too, so the closing tag that follows starts a line.
	public static String encodeImageBase64(BufferedImage image, String format){
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try{
			ImageIO.write(image, format, bytes);
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
		return Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes.toByteArray()) + "\r\n";
	}
}
