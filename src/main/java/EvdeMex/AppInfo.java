/*
 * Holds fixed values for the submitter: title and version strings, feature toggles, datafile and
 * error-response file names, and a set of recognized program versions. The only computed value is
 * the version read from "Read Me.txt", which is loaded on first request and then reused.
 */
package EvdeMex;

import EvdeMex.support.EncodingUtils;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppInfo{
	
	public static final String VERSION			= "1.0.2";
	public static final String BUILD			= "137";
	public static final String FULL_TITLE		= "y-cruncher HWBOT Submitter" + " v"+VERSION+"."+BUILD;
	public static final String VALIDATION_VERSIONS	= "Validation Versions: 1.2 - 1.3";
	public static final String BENCHMARK_INTEGRATION = "Benchmark Integration with: y-cruncher v0.6.6 - v0.7.8";

	
	/**
	 * Both prefixes are joined with the datafile's encryption key in SubmissionTask. The first
	 * becomes the "client" form field and the second goes into the request query.
	 */
	public static final String CLIENT_PREFIX				= "y-cruncher - ";
	public static final String CLIENT_ID_PREFIX				= "y-cruncher_-_";
	public static final boolean ENABLE_DEBUG_OUTPUT			= false;
	public static final boolean ENABLE_SUBMIT				= true;
	public static final boolean ENABLE_SCREENSHOT			= true;
	public static final boolean ENABLE_PROCESSOR_INFO		= true;	

	public static final String DATAFILE_NAME				= "datafile.hwbot";
	public static final String ERROR_RESPONSE_NAME			= "error-response.txt";
	
	private static String readMeVersion;		
	private static String[] KNOWN_VERSIONS = new String[]{
		"0.6.1", "0.6.2", "0.6.3", "0.6.4", "0.6.5", "0.6.6", "0.6.7", "0.6.8", "0.6.9",
		"0.7.1", "0.7.2", "0.7.3", "0.7.4", "0.7.5", "0.7.6", "0.7.7", "0.7.8"
	};	
	public static Set<String> KNOWN_VERSION_SET = new HashSet<String>(Arrays.asList(KNOWN_VERSIONS));	

	/**
	 * Synchronized so that concurrent first callers read the file only once. A failed read yields
	 * "", which is non-null, so it is cached and never retried.
	 */
	public static synchronized String getReadMeVersion(){
		if(readMeVersion==null){
			readMeVersion = readVersionFromReadMe();
		}
		return readMeVersion;
	}	
	private static String readVersionFromReadMe(){
		try{
			return EncodingUtils.readValueAfter(new BufferedReader(EncodingUtils.openTextReader("Read Me.txt")), "Version:");		
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}		
	}	
}
