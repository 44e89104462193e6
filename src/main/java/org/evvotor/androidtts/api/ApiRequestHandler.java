/*
 * Turns an ApiRequest into one blocking HTTP call and returns the response body as text.
 * makeRequest pulls the location, parameters and verb out of the request. downloadUrl opens the
 * connection, writes any body and reads the reply. hashMapToURLEncodedString builds the key=value
 * strings for both the query and the body.
 */
package org.evvotor.androidtts.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Sends requests to a base URL, the fixed one unless the tts.api.url setting gives another. Each
 * request's location is appended to it.
 */
public class ApiRequestHandler {

  private static ApiRequestHandler handler;
  private String protocol = "https";
  private String baseUrl = "www.tts-service.example/ttsDebug";
  
  private ApiRequestHandler(){}
  public static ApiRequestHandler Singleton(){
    if(handler == null){
      handler = new ApiRequestHandler();
    }
    return handler;
  }
  
  public String makeRequest(ApiRequest r){
    String response = null;
    // Any IOException is printed and turns into a null result, so callers must handle null. This
    // includes the one HttpURLConnection throws when the body of an error status is read.
    try {
      response = downloadUrl(r.getLocation(), r.getGetParameters(), r.getContentParameters(), r.getRequestVerb());
    } catch (IOException e) { e.printStackTrace();}       
    return response;
  }

  private String downloadUrl(String urlAdress, HashMap<String, String> getParameters, HashMap<String, String> contentParemeters, ApiVerbs method) throws IOException {
    InputStream is = null;
    StringBuilder sb = new StringBuilder();
    // The system property tts.api.url points the app at another server, such as a local one.
    sb.append(System.getProperty("tts.api.url", protocol + "://" + baseUrl));
    sb.append(urlAdress);
    if(getParameters != null && !getParameters.isEmpty()){
      sb.append(hashMapToURLEncodedString(getParameters));
    }
    URL url = new URL(sb.toString());
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setReadTimeout(10000 /* milliseconds */);
    conn.setConnectTimeout(15000 /* milliseconds */);
    conn.setRequestMethod(method.name());
    conn.setDoInput(true);

    // Body parameters are sent URL-encoded as UTF-8 bytes. Content-Length is the byte count, not
    // the character count, and output must be enabled before the stream is opened.
    if(contentParemeters != null && !contentParemeters.isEmpty()){
    byte[] contentData = hashMapToURLEncodedString(contentParemeters).getBytes("UTF-8");
    conn.setRequestProperty("Content-Length", String.valueOf(contentData.length));
      conn.setDoOutput(true);
      conn.getOutputStream().write(contentData);
    }
    
    is = conn.getInputStream();
    // Convert the InputStream into a string
    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
    StringBuilder responseStrBuilder = new StringBuilder();

    String inputStr;
    // Each line is added back with a trailing newline, so a two-line reply comes back with a
    // newline after both lines.
    while ((inputStr = streamReader.readLine()) != null)
      responseStrBuilder.append(inputStr).append("\n");
    is.close();
    return responseStrBuilder.toString();

  }

  private static String hashMapToURLEncodedString(HashMap<String,String> map){
    StringBuilder sb = new StringBuilder();
    Object[] keys = map.keySet().toArray();
    for(int i=0; i<map.size(); i++){
      if(i>0){
        sb.append("&");
      }
      try {
        sb.append(keys[i]+"="+URLEncoder.encode(map.get(keys[i]), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }
}
