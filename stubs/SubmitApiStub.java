/*
 * A stand-in for the results server's submit API, for running and testing uploads on this
 * machine; it is not that server. It keeps what it accepts in memory while it runs.
 *   java stubs/SubmitApiStub.java PORT    (listens on localhost only)
 * then start the program with SUBMIT_API_URL=http://localhost:PORT/submit/api.
 * POST /submit/api takes the multipart fields data, client, always200OK and strict and the query's
 * client and clientVersion; data is decrypted with the key after " - " in client (AES-128/CBC, key
 * from SHA-256, IV first), gunzipped and parsed. The answer is JSON, status 200 unless always200OK
 * is not "true" and it is an error; strict is taken and not checked. GET /submission/N shows the
 * N-th accepted XML.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SubmitApiStub{
	
	static int port;
	static final List<String> submissions = new ArrayList<>();
	static final Set<String> validationStreams = new HashSet<>();
	
	public static void main(String[] args) throws IOException{
		port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/submit/api", SubmitApiStub::submit);
		server.createContext("/submission/", SubmitApiStub::showSubmission);
		server.start();
		System.out.println("Submit API stand-in listening on http://localhost:" + port + "/submit/api");
	}
	static synchronized void submit(HttpExchange exchange) throws IOException{
		Map<String, String> fields = readMultipart(exchange);
		String json;
		int code = 200;
		try{
			json = accept(fields, readQuery(exchange.getRequestURI().getRawQuery()));
		}catch(Exception e){
			json = "{\"status\":\"error\",\"message\":" + quote(e.getMessage()) + "}";
			code = "true".equals(fields.get("always200OK")) ? 200 : 400;
		}
		send(exchange, code, "application/json", json);
	}
	static String accept(Map<String, String> fields, Map<String, String> query) throws Exception{
		String data = fields.get("data");
		if(data == null){
			throw new Exception("No datafile was sent.");
		}
		String client = String.valueOf(fields.get("client"));
		String key = client.substring(client.lastIndexOf(" - ") + 3);
		if(!String.valueOf(query.get("client")).endsWith("_-_" + key) || query.get("clientVersion") == null){
			throw new Exception("The client in the query does not match the client field.");
		}
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		String xml;
		try{
			byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(bytes, 0, 16));
			byte[] gzipped = cipher.doFinal(bytes, 16, bytes.length - 16);
			xml = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8);
		}catch(Exception e){
			throw new Exception("Unable to decrypt the datafile.");
		}
		Document doc;
		try{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}catch(Exception e){
			throw new Exception("Unable to parse the datafile.");
		}
		NodeList points = doc.getElementsByTagName("points");
		if(points.getLength() == 0 || points.item(0).getTextContent().isBlank()){
			throw new Exception("The datafile has no points.");
		}
		NodeList metadata = doc.getElementsByTagName("metadata");
		for(int i = 0; i < metadata.getLength(); i++){
			Element item = (Element)metadata.item(i);
			if(item.getAttribute("name").equals("validationFileByteStream") && !validationStreams.add(item.getTextContent().trim())){
				throw new Exception("This validation file has already been submitted.");
			}
		}
		submissions.add(xml);
		String message = "Accepted in " + key + " with " + points.item(0).getTextContent().trim() + " points.";
		return "{\"status\":\"success\",\"message\":" + quote(message) + ",\"url\":\"http://localhost:" + port + "/submission/" + submissions.size() + "\"}";
	}
	static synchronized void showSubmission(HttpExchange exchange) throws IOException{
		String path = exchange.getRequestURI().getPath();
		int n = path.matches("/submission/\\d{1,9}") ? Integer.parseInt(path.substring(12)) : 0;
		if(n < 1 || n > submissions.size()){
			send(exchange, 404, "text/plain", "No such submission.");
		}else{
			send(exchange, 200, "text/plain; charset=utf-8", submissions.get(n - 1));
		}
	}
	// Parts are cut from the body read as ISO-8859-1, which maps each byte to one char and back.
	static Map<String, String> readMultipart(HttpExchange exchange) throws IOException{
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if(!boundary.find()){
			return fields;
		}
		for(String part : body.split(Pattern.quote("--" + boundary.group(1)))){
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headersEnd, 0)));
			if(headersEnd >= 0 && name.find() && part.endsWith("\r\n")){
				fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
			}
		}
		return fields;
	}
	static Map<String, String> readQuery(String query){
		Map<String, String> values = new HashMap<>();
		for(String pair : String.valueOf(query).split("&")){
			String[] nameValue = pair.split("=", 2);
			if(nameValue.length == 2){
				values.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return values;
	}
	static String quote(String text){
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
	static void send(HttpExchange exchange, int code, String type, String text) throws IOException{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
