/*
 * Runs every check once, in the constructor, against an already parsed ValidationFile and keeps
 * the findings as newline-ended lines; valid simply means no lines. Checks run in a fixed order
 * (validation version, program version, required fields, numeric fields), so the error text lists
 * problems in that order.
 */
package EvdeMex.validation;

import EvdeMex.AppInfo;

import java.util.concurrent.Callable;

/**
 * Checks a validation file against the versions this submitter supports and the fields the
 * datafile needs. Each problem is one line of the error text.
 */
public class ValidationChecker{
	
	// The fields the datafile is written from without a check for their absence.
	private static final String[] REQUIRED = {
		"Program", "Constant", "Algorithm", "Decimal Digits", "Hexadecimal Digits", "Computation Mode",
		"Threading Mode", "Start Date", "End Date", "Computation Time", "CPU Utilization",
		"Multi-core Efficiency", "Processor", "Base Frequency", "Total Memory"
	};
	private final StringBuilder errors = new StringBuilder();
	
	ValidationChecker(ValidationFile validation){
		String version = validation.getFields().get("Validation Version");
		// The supported range is the one the window shows: "Validation Versions: 1.2 - 1.3".
		String[] range = AppInfo.VALIDATION_VERSIONS.replaceAll("[^0-9.-]", "").split("-");
		if(version == null){
			errors.append("Missing field: Validation Version\n");
		}else if(!inRange(version, range[0], range[1])){
			errors.append("Unsupported validation version: " + version + "\n");
		}
		String programVersion = validation.getProgramVersion();
		if(!AppInfo.KNOWN_VERSION_SET.contains(programVersion)){
			errors.append("Unknown program version: " + programVersion + "\n");
		}
		for(String label : REQUIRED){
			if(!validation.getFields().containsKey(label)){
				errors.append("Missing field: " + label + "\n");
			}
		}
		checkNumber(validation, "Computation Time", validation::getComputationTime);
		checkNumber(validation, "CPU Utilization", validation::getCpuUtilization);
		checkNumber(validation, "Multi-core Efficiency", validation::getMultiCoreEfficiency);
		checkNumber(validation, "Base Frequency", validation::getBaseFrequency);
		checkNumber(validation, "Total Memory", validation::getTotalMemory);
		// Sockets is not required, so it is checked only when present.
		checkNumber(validation, "Sockets", validation::getSockets);
	}
	/**
	 * Both bounds are inclusive; a version that is not a number, such as "1.3a", counts as out of
	 * range instead of throwing.
	 */
	private static boolean inRange(String version, String min, String max){
		try{
			double v = Double.parseDouble(version);
			return v >= Double.parseDouble(min) && v <= Double.parseDouble(max);
		}catch(NumberFormatException e){
			return false;
		}
	}
	// A field that is present must parse; an absent one was reported above or is optional.
	private void checkNumber(ValidationFile validation, String label, Callable<Object> getter){
		if(!validation.getFields().containsKey(label)){
			return;
		}
		try{
			// Any exception counts: "many bytes" reduces to "many", whose parse fails, giving "Not
			// a number: Total Memory: many bytes".
			getter.call();
		}catch(Exception e){
			errors.append("Not a number: " + label + ": " + validation.getFields().get(label) + "\n");
		}
	}
	public boolean isValid(){
		return errors.length() == 0;
	}
	public String getErrorText(){
		return errors.toString();
	}
}
