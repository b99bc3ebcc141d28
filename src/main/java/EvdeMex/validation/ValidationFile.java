/*
 * Reads a validation file once into its raw bytes, a field map in file order and a DIMM list, then
 * runs a ValidationChecker over the result. Getters return either the raw value text or a number
 * parsed from it; the numeric ones throw on an absent or malformed value, so a valid checker
 * result is what shows they will parse.
 */
package EvdeMex.validation;

import EvdeMex.SubmissionCategories;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A benchmark's validation file: one "Label: value" a line, other lines ignored. Where a label
 * repeats, its first value counts, except for DIMM, which keeps every line.
 */
public class ValidationFile{
	
	private final byte[] rawBytes;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final List<String> dimms = new ArrayList<String>();
	private final ValidationChecker checker;
	
	public ValidationFile(String path) throws IOException{
		rawBytes = Files.readAllBytes(Paths.get(path));
		// Lines may end in LF or CRLF, and a line is split at its first colon only, so a time
		// value such as 10:30 keeps its own colon.
		for(String line : new String(rawBytes, StandardCharsets.UTF_8).split("\r?\n")){
			int colon = line.indexOf(':');
			if(colon < 0){
				continue;
			}
			String label = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if(label.equals("DIMM")){
				dimms.add(value);
			}else{
				fields.putIfAbsent(label, value);
			}
		}
		// Must come after the loop, because the checker reads the fields and getters and would
		// otherwise see an empty map.
		checker = new ValidationChecker(this);
	}
	// The number at the start of a value, without its commas and trailing unit word.
	static String number(String value){
		// "34,359,738,368 bytes" gives "34359738368"; a null value throws NullPointerException.
		return value.replace(",", "").split(" ")[0];
	}
	/**
	 * The live map, not a copy.
	 */
	public Map<String, String> getFields(){ return fields; }
	public byte[] getRawBytes(){ return rawBytes; }
	public ValidationChecker getChecker(){ return checker; }
	public boolean isValid(){ return checker.isValid(); }
	public String getCategory(){ return SubmissionCategories.findCategory(getConstant(), getDecimalDigits()); }
	
	public String getProgramName(){ return fields.get("Program"); }
	public String getProgramVersion(){ return fields.get("Program Version"); }
	public String getConstant(){ return fields.get("Constant"); }
	public String getAlgorithm(){ return fields.get("Algorithm"); }
	public String getDecimalDigits(){ return fields.get("Decimal Digits"); }
	public String getHexadecimalDigits(){ return fields.get("Hexadecimal Digits"); }
	public String getComputationMode(){ return fields.get("Computation Mode"); }
	public String getThreadingMode(){ return fields.get("Threading Mode"); }
	public String getStartDate(){ return fields.get("Start Date"); }
	public String getEndDate(){ return fields.get("End Date"); }
	public double getComputationTime(){ return Double.parseDouble(number(fields.get("Computation Time"))); }
	public double getCpuUtilization(){ return Double.parseDouble(number(fields.get("CPU Utilization"))); }
	public double getMultiCoreEfficiency(){ return Double.parseDouble(number(fields.get("Multi-core Efficiency"))); }
	public String getReferenceClock(){ return fields.get("Reference Clock"); }
	public String getProcessorName(){ return fields.get("Processor"); }
	/**
	 * The only numeric getter with a default: no Sockets line gives 0, where the others throw on
	 * an absent field.
	 */
	public int getSockets(){ return fields.containsKey("Sockets") ? Integer.parseInt(number(fields.get("Sockets"))) : 0; }
	public long getBaseFrequency(){ return Long.parseLong(number(fields.get("Base Frequency"))); }
	public String getManufacturer(){ return fields.get("Motherboard Manufacturer"); }
	public String getModel(){ return fields.get("Motherboard Model"); }
	public long getTotalMemory(){ return Long.parseLong(number(fields.get("Total Memory"))); }
	/**
	 * A new array on each call, so changing it leaves this file's list alone.
	 */
	public String[] getDimms(){ return dimms.toArray(new String[0]); }
	public String getFirstDimmType(){ return dimms.isEmpty() ? null : dimms.get(0); }
	public String getOperatingSystem(){ return fields.get("Operating System"); }
}
