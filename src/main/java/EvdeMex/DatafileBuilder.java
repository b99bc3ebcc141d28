/*
 * Turns a checked validation result into the XML submission document and writes it out compressed
 * and encrypted. Each constructor rejects invalid input, or input with no matching category,
 * before building anything. It then appends the sections in a fixed order through private write
 * methods, which all read the validation field and append to one shared builder. Afterwards the
 * encryption key is taken from the validation's category and the validation reference is cleared,
 * so the write methods only work during construction. toByteArray and writeToFile then reuse the
 * finished text.
 */
package EvdeMex;

import EvdeMex.Menus.ErrorReporter;
import EvdeMex.support.AesCipher;
import EvdeMex.support.ByteFormat;
import EvdeMex.support.EncodingUtils;
import EvdeMex.validation.ValidationFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

public class DatafileBuilder{
		
	/**
	 * Set only while a constructor runs and cleared once the XML is complete.
	 */
	ValidationFile validation;
	private StringBuilder xml = new StringBuilder();
	private String benchmarkName;	
	private String encryptionKey;
	/**
	 * UTF-8 form of the XML, filled on the first toByteArray call. The XML is not changed after
	 * construction, so the cache stays valid.
	 */
	private byte[] cachedBytes;
	
	public DatafileBuilder(ValidationFile validation, String screenshotFile)
			throws DatafileException, IOException, ParseException{
		
		if(!validation.isValid()){
			throw new DatafileException("Cannot process validation file with errors:\n\n" + validation.getChecker().getErrorText());
		}		
		
		if(SubmissionCategories.findCategory(validation.getConstant(), validation.getDecimalDigits())==null){
			throw new DatafileException("There is no HWBOT category for this.");
		}
		
		BufferedImage screenshot = null;
		try{
			// An empty path means no screenshot. ImageIO.read returns null for a file it cannot
			// decode, which also leaves the screenshot out rather than failing.
			if(!screenshotFile.isEmpty()){				
				screenshot = ImageIO.read(new File(screenshotFile));
			}
		}catch(Exception e){
			throw new IOException("Unable to open screenshot.");
		}

		this.validation = validation;
			
		int indent = 2;
		benchmarkName = this.validation.getProgramName();
		
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");			
		xml.append("<submission xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://hwbot.org/submit/api\">\r\n");
		writeApplication(indent);
		writeScore(indent);
		writeTimestamp(indent);
		writeScreenshot(indent, screenshot);
		writeHardware(indent);
		writeSoftware(indent);
		writeMetadata(indent);				
		xml.append("</submission>\r\n");
			
		// Read after every section is written and before the validation reference is dropped on
		// the next line.
		encryptionKey = this.validation.getCategory();
		
		this.validation = null;
	}
	/**
	 * Same steps as the path-based constructor, but it takes an image already in memory. A null
	 * image simply omits the screenshot element.
	 */
	public DatafileBuilder(ValidationFile validation, BufferedImage screenshot)
		throws DatafileException, ParseException{

		if(!validation.isValid()){
			throw new DatafileException("Cannot process validation file with errors:\n\n" + validation.getChecker().getErrorText());
		}		
		
		if(SubmissionCategories.findCategory(validation.getConstant(), validation.getDecimalDigits())==null){
			throw new DatafileException("There is no HWBOT category for this.");
		}

		this.validation = validation;
			
		int indent = 2;
		benchmarkName = this.validation.getProgramName();
		
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");			
		xml.append("<submission xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://hwbot.org/submit/api\">\r\n");
		writeApplication(indent);
		writeScore(indent);
		writeTimestamp(indent);
		writeScreenshot(indent, screenshot);
		writeHardware(indent);
		writeSoftware(indent);
		writeMetadata(indent);				
		xml.append("</submission>\r\n");
			
		encryptionKey = this.validation.getCategory();
		
		this.validation = null;
	}	
	/**
	 * Returns the cached bytes. If encoding failed, the result is null and the next call tries
	 * again.
	 */
	public byte[] toByteArray(){
		if(cachedBytes == null){
			try{
				cachedBytes = xml.toString().getBytes("UTF-8");
			}catch(UnsupportedEncodingException e){
				ErrorReporter.report(e);
				e.printStackTrace();
			}
		}
		return cachedBytes;
	}
	public void writeToFile(String filename) throws IOException{		
		System.out.println("Dump Datafile...");

		byte[] data = toByteArray();
		
		System.out.println("Compressing Datafile...");
		// Compression comes before encryption because encrypted output has no redundancy left to
		// compress.
		data = EncodingUtils.gzip(data);
		
		System.out.println("Encrypting Datafile...");
		data = AesCipher.encrypt(encryptionKey, data);
		
		System.out.println("Bytes = "+ByteFormat.formatSize(data.length));
		
		EncodingUtils.writeBytes(filename, data);
	}
	public String getBenchmarkName(){
		return benchmarkName;
	}
	public String getEncryptionKey(){
		return encryptionKey;
	}
	private void writeApplication(int depth){		
		// Builds a string of depth spaces: a fresh char array holds only '\0', and each one is
		// replaced with a space, so depth 2 gives two spaces.
		String indent = new String(new char[depth]).replace('\0', ' ');		
		xml.append(indent+"<application>\r\n");
		xml.append(indent+"  <name>y-cruncher HWBOT Submitter</name>\r\n");
		xml.append(indent+"  <version>"+AppInfo.VERSION+"</version>\r\n");
		xml.append(indent+"</application>\r\n");
	}
	private void writeScore(int depth){		
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<score>\r\n");
		// Locale.ENGLISH keeps the decimal separator a dot whatever the system locale. Three
		// decimals are written, so 12.3456 becomes 12.346.
		xml.append(indent+"  <points>"+String.format(Locale.ENGLISH,"%.3f",validation.getComputationTime())+"</points>\r\n");
		xml.append(indent+"  <subscores>\r\n");
		xml.append(indent+"    <subscore name=\"CPU Utilization\">"+String.format(Locale.ENGLISH,"%.3f",validation.getCpuUtilization())+"</subscore>\r\n");
		xml.append(indent+"    <subscore name=\"Multi-core Efficiency\">"+String.format(Locale.ENGLISH,"%.3f",validation.getMultiCoreEfficiency())+"</subscore>\r\n");
		xml.append(indent+"  </subscores>\r\n");		
		xml.append(indent+"</score>\r\n");
	}
	private void writeTimestamp(int depth) throws ParseException{
		String indent = new String(new char[depth]).replace('\0', ' ');
		// The end date must match the weekday, month, day, time, year pattern exactly; otherwise
		// ParseException leaves the constructor. The hour is read as kk (1 to 24) and written as
		// HH (0 to 23), and the space between date and time becomes 'T'.
		Date date = (new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.ENGLISH)).parse(validation.getEndDate());
		String formattedDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(date).replace(' ', 'T');
		xml.append(indent+"<timestamp>"+formattedDate+"</timestamp>\r\n");		
	}
	private void writeScreenshot(int depth, BufferedImage screenshot){
		if(screenshot==null){
			return;
		}		
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<screenshot>\r\n");
		xml.append(EncodingUtils.encodeImageBase64(screenshot, "png"));
		xml.append(indent+"</screenshot>\r\n");
	}		
	private void writeProcessor(int depth){
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<processor>\r\n");
		xml.append(indent+"  <name>"+escape(validation.getProcessorName())+"</name>\r\n");
		// A socket count of 0 leaves out the amount element.
		if(validation.getSockets()!=0){
			xml.append(indent+"  <amount>"+validation.getSockets()+"</amount>\r\n");
		}
		// Integer division by one million drops the remainder, so 3,599,999,999 gives 3599.
		xml.append(indent+"  <coreClock>"+validation.getBaseFrequency()/1000000+"</coreClock>\r\n");
		xml.append(indent+"</processor>\r\n");
	}
	private void writeMotherboard(int depth){
		// Both fields must be present here. writeMetadata still writes them regardless, and a null
		// there appears as the text "null".
		if(validation.getManufacturer()==null || validation.getModel()==null){
			return;
		}		
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<motherboard>\r\n");
		xml.append(indent+"  <name>"+escape(validation.getModel())+"</name>\r\n");
		xml.append(indent+"  <vendor>"+escape(validation.getManufacturer())+"</vendor>\r\n");		
		xml.append(indent+"</motherboard>\r\n");
	}			
	private void writeMemory(int depth){
		String indent = new String(new char[depth]).replace('\0', ' ');	
		xml.append(indent+"<memory>\r\n");
		// The vendor element is left out when the first DIMM type is null, but the total size is
		// always written.
		if(validation.getFirstDimmType()!=null){
			xml.append(indent+"  <vendor>"+escape(validation.getFirstDimmType())+"</vendor>\r\n");
		}
		xml.append(indent+"  <totalSize>"+formatMegabytes(validation.getTotalMemory())+"</totalSize>\r\n");
		xml.append(indent+"</memory>\r\n");		
	}
	private void writeHardware(int depth){		
		String indent = new String(new char[depth]).replace('\0', ' ');	
		xml.append(indent+"<hardware>\r\n");
		
		int spaces = 2;
		writeProcessor(depth+spaces);
		writeMotherboard(depth+spaces);
		writeMemory(depth+spaces);
		
		xml.append(indent+"</hardware>\r\n");
	}
	private void writeOs(int depth){
		String os = validation.getOperatingSystem();
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<os>\r\n");
		// The family is the first word of the OS name.
		int i=0;
		// Stops at the first space or at the end, so a name with no space is its own family, and
		// "Linux 5.4" gives "Linux".
		while(i<os.length() && os.charAt(i)!=' '){
			i++;
		}
		xml.append(indent+"  <family>"+escape(os.substring(0, i))+"</family>\r\n");		
        xml.append(indent + "  <fullName>" + escape(os) + "</fullName>\r\n");
        xml.append(indent+"</os>\r\n");
	}
	private void writeSoftware(int depth){
		// When no OS is known, the whole software section is skipped, which also keeps writeOs
		// from ever seeing null.
		if(validation.getOperatingSystem()==null){
			return;
		}
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<software>\r\n");
		
		int spaces = 2;
		writeOs(depth+spaces);
		
		xml.append(indent+"</software>\r\n");
	}
	private void writeLongMetadata(int depth, String name, long value){
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<metadata name=\""+name+"\">"+ByteFormat.formatSize(value)+"</metadata>\r\n");
	}
	private void writeStringMetadata(int depth, String name, String value){
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<metadata name=\""+name+"\">"+escape(value)+"</metadata>\r\n");
	}	
	private void writeMetadata(int depth){		
		writeStringMetadata(depth, "processorString", validation.getProcessorName());
		writeLongMetadata	(depth, "processorSocketCount", validation.getSockets());		
		writeLongMetadata	(depth, "processorBaseFrequency", validation.getBaseFrequency());		
		writeStringMetadata(depth, "motherboardName", validation.getModel());
		writeStringMetadata(depth, "motherboardVendor", validation.getManufacturer());
		writeStringMetadata(depth, "memoryQuantity", formatMegabytes(validation.getTotalMemory()));
		String[] dimms = validation.getDimms();
		// DIMM entries are numbered from zero in array order: memoryDIMM0, memoryDIMM1, and so on.
		for(int i=0; i<dimms.length; i++){
			writeStringMetadata(depth, "memoryDIMM"+i, dimms[i]);			
		}				
		writeStringMetadata(depth, "programVersion", validation.getProgramVersion());
		writeStringMetadata(depth, "constant", validation.getConstant());
		writeStringMetadata(depth, "algorithm", validation.getAlgorithm());
		writeStringMetadata(depth, "dec", validation.getDecimalDigits());
		writeStringMetadata(depth, "hex", validation.getHexadecimalDigits());
		writeStringMetadata(depth, "mode", validation.getComputationMode());
		writeStringMetadata(depth, "framework", validation.getThreadingMode());
		writeStringMetadata(depth, "startDate", validation.getStartDate());
		writeStringMetadata(depth, "endDate", validation.getEndDate());
		String clockSource = validation.getReferenceClock();
		// A missing or empty clock source is written as "Unknown".
		if(clockSource==null || clockSource.isEmpty())
			clockSource = "Unknown";
		writeStringMetadata(depth, "clockSource", clockSource);
		writeValidationBytes(depth);
	}
	private void writeValidationBytes(int depth){
		String indent = new String(new char[depth]).replace('\0', ' ');
		xml.append(indent+"<metadata name=\"validationFileByteStream\">");		
		final char[] hex_table = "0123456789abcdef".toCharArray();
		byte[] bytes = validation.getRawBytes();
		for(int i=0; i<bytes.length; i++){
			// Starts a new line every 64 bytes, when the low six bits of i are zero, and indents
			// it by twice the indent.
			if((i&63)==0){
				xml.append("\r\n");
				xml.append(indent+indent);				
			}
			// Masking with 15 after the shift undoes sign extension. Byte 0xA5 is -91; -91>>4 is
			// -6 and -6&15 is 10, giving 'a'. Then -91&15 is 5, so the byte prints as "a5 ".
			xml.append(hex_table[(bytes[i]>>4)&15]);
			xml.append(hex_table[(bytes[i]   )&15]);			
			xml.append(" ");
		}
		xml.append("\r\n");		
		xml.append(indent+"</metadata>\r\n");
	}
	// Text from the validation file is escaped so that &, < and > read back as themselves.
	private static String escape(String text){
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	private String formatMegabytes(long bytes){
		// Adds half a mebibyte before shifting right by 20, so the size rounds to the nearest
		// mebibyte. For 1,572,864 bytes (1.5 MiB) the sum is 2,097,152, which shifts to 2 and is
		// written as "2MB".
		long mebibytes = (bytes+524288)>>20;
		return mebibytes+"MB";
	}
	/**
	 * An inner, non-static class, so each instance belongs to a DatafileBuilder. The constructors
	 * throw it for invalid input or a missing category.
	 */
	public class DatafileException extends Exception{
		public DatafileException(String message) {
			super(message);
		}
	}
}
