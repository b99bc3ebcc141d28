/*
 * Uploads a validation result as a datafile on a background thread and reports the outcome. submit
 * first claims one static flag shared by every instance. The worker then builds the datafile,
 * writes it compressed and encrypted to disk, and posts that file with form fields as multipart
 * data. The status in the JSON reply decides between saving error logs and showing a success link.
 * Status text goes through setStatus, which moves updates onto the JavaFX thread, and upload
 * progress comes from wrapping the request body in a counting stream.
 */
package EvdeMex;

import EvdeMex.Menus.ErrorReporter;
import EvdeMex.support.ByteFormat;
import EvdeMex.support.EncodingUtils;
import EvdeMex.validation.ValidationFile;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.text.Text;

import org.json.JSONObject;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class SubmissionTask {
	
	// Only one submission may run at a time.
	private static AtomicBoolean running = new AtomicBoolean(false);
	
	private final ValidationFile validation;
	private final String screenshotPath;
	private final Text statusLabel;
	public SubmissionTask(ValidationFile validation, String screenshotPath, Text statusLabel) {
		this.validation = validation;
		this.screenshotPath = screenshotPath;
		this.statusLabel = statusLabel;
	}
	public void submit(){
		// compareAndSet claims the flag atomically, so a second call made while an upload runs is
		// turned away instead of starting another thread.
		if(!running.compareAndSet(false, true)){
			ErrorReporter.report("Be patient. The previous submission is still in progress...");
			return;
		}
		new Thread(){
			@Override
			public void run() {
				try{
					buildDatafileAndSubmit();
				}catch(Exception e){
					ErrorReporter.report(e);
				}finally{
					setStatus("");
					running.set(false);
				}
			}
		}.start();
	}
		
	private void buildDatafileAndSubmit(){
		setStatus("Building datafile. Please wait...");
		DatafileBuilder datafile = null;
		try{
			datafile = new DatafileBuilder(validation, screenshotPath);					
		}catch(Exception e){
			// Only the message is shown, such as the list of validation errors or the
			// missing-category text.
			ErrorReporter.report(e.getMessage());
			return;
		}

		uploadDatafile(datafile);
	}
		
	private void setStatus(String text){
		
		if(statusLabel == null){
			return;
		}
		
		// JavaFX nodes on screen may only be changed on the application thread. From any other
		// thread the call is queued there, re-enters this method and then takes the direct path.
		if(!Platform.isFxApplicationThread()){
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try{
						setStatus(text);				
					}catch(Exception e){
						ErrorReporter.report(e);
					}
				}
			});
			return;
		}
		
		statusLabel.setText(text);
	}
		
	private void uploadDatafile(DatafileBuilder datafile){
		
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();		
		
		try{
			// The upload body is this file on disk, so it must be written before the request is
			// built.
			datafile.writeToFile(AppInfo.DATAFILE_NAME);
		}catch(IOException e){
			ErrorReporter.report("Unable to write datefile to disk.\r\n\r\n"+e.getMessage());
			return;
		}
		File file = new File(AppInfo.DATAFILE_NAME);
		entityBuilder.addBinaryBody("data", file);    

		String client = AppInfo.CLIENT_PREFIX 	 + datafile.getEncryptionKey();
		String clientId = AppInfo.CLIENT_ID_PREFIX + datafile.getEncryptionKey();
		
		entityBuilder.addTextBody("client", client);
		entityBuilder.addTextBody("always200OK", "true");			
		entityBuilder.addTextBody("strict", "true");
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		String url = "https://hwbot.org/submit/api?client="+clientId+"&clientVersion="+AppInfo.VERSION;
		// SUBMIT_API_URL, when set, replaces the address before the query (a local stand-in, say).
		String baseUrl = System.getenv("SUBMIT_API_URL");
		if(baseUrl != null){
			// Keeps everything from "?client=" onward, so the client id and version query survive
			// the replaced address.
			url = baseUrl + url.substring(url.indexOf("?client="));
		}
		HttpPost submitPost = new HttpPost(url);
		submitPost.setEntity(new ProgressEntity(entityBuilder.build()));
		submitPost.setHeader("Accept", "application/json");
		HttpResponse response;
		try{
			setStatus("Sending datafile. Please wait...");
			response = httpClient.execute(submitPost);	
		}catch(ClientProtocolException e){
			ErrorReporter.report(e);
			e.printStackTrace();
			return;
		}catch(IOException e){
			ErrorReporter.report("Unable to connect to HWBOT. Please check your internet connection.");
			e.printStackTrace();
			return;						
		}
		HttpEntity respEntity = response.getEntity();
		byte[] bytes;
		String respContent;
		try{
			// The body is kept as bytes so that the exact response can be saved to the error file
			// later.
			bytes = EntityUtils.toByteArray(respEntity);
			respContent = new String(bytes, StandardCharsets.UTF_8);
		}catch(ParseException e){
			ErrorReporter.report("The server sent back an invalid response.");
			e.printStackTrace();
			return;
		}catch(IOException e){
			ErrorReporter.report("The server sent back an invalid response.");
			e.printStackTrace();
			return;
		}		
						
		System.out.println(respContent);
			
		String message;
		URI uri;
		try{
			JSONObject json = new JSONObject(respContent);
			
			System.out.println(json);
			
			// A missing key makes JSONObject.get throw, and a non-string value fails the cast.
			// Both land in the catch below as an invalid response.
			message = (String)json.get("message");
			Object status = json.get("status");
			
			if(status.equals("error")){
				EncodingUtils.writeBytes(AppInfo.ERROR_RESPONSE_NAME, bytes);
				message += "\n";
				ErrorReporter.report(message + "\nThe error logs have been output to: \""+AppInfo.DATAFILE_NAME+"\" and \""+AppInfo.ERROR_RESPONSE_NAME+"\"");
				return;
			}else if(status.equals("success")){
				// Only a successful submission deletes the local datafile. On error it stays
				// beside the saved response.
				file.delete();
				uri = new URI((String)json.get("url"));
			}else{
				ErrorReporter.report("The server sent back an invalid response.");
				return;
			}			
		}catch(Exception e){
			ErrorReporter.report("The server sent back an invalid response.");
			return;			
		}
		ErrorReporter.showSuccess(message, uri);
	}
	
	private class ProgressEntity extends HttpEntityWrapper{
		public ProgressEntity(HttpEntity src) {
			super(src);
		}		        
        @Override
		public void writeTo(OutputStream outstream) throws IOException {
			// Counts bytes as the wrapped entity writes them, then forces one last update so the
			// status shows the full total even if the final chunk came within 100 ms.
			ProgressOutputStream progressOutstream = new ProgressOutputStream(outstream, getContentLength());
			super.writeTo(progressOutstream);
			progressOutstream.reportProgress(true);
		}		
	}
	
	private class ProgressOutputStream extends FilterOutputStream{  
	    /**
	     * Starts at construction time, so the first progress update waits at least 100 ms.
	     */
	    private long lastUpdate = System.currentTimeMillis();
	    private long bytesSent = 0;
	 	private String totalSizeText;
	    public ProgressOutputStream(OutputStream out, long totalSize){  
	        super(out);
	        this.totalSizeText = ByteFormat.formatBytes(totalSize);
	    }		    
	    @Override
		public void write(byte[] data, int offset, int length) throws IOException{
	    	// FilterOutputStream passes the array on byte by byte through write(int), which is not
	    	// overridden, so each byte is counted only once, here.
	    	super.write(data, offset, length);
			bytesSent += length;
			reportProgress(false);	        
	    }	    
		// Updates the status at most every 100 ms unless the upload has finished.
		public void reportProgress(boolean finished){
			long time = System.currentTimeMillis();
			if(!finished){
				if(time-lastUpdate < 100){
					return;
				}
			}
			lastUpdate = time;
			setStatus("Sending: " + ByteFormat.formatBytes(bytesSent) + " / " + totalSizeText);				
		}
	}
			
}
