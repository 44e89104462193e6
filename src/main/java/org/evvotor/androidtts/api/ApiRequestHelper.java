/*
 * Starts each server call on its own new thread so the caller never blocks. Every method builds a
 * POST ApiRequest for one of the Methods paths and adds the account email, plus the password for
 * every call except register. It runs the request synchronously on that thread and passes the raw
 * response text, or null on failure, to the given callback, so the callback runs on the worker
 * thread rather than the caller's. getAllFileId repeats the file-list call for as long as
 * serverHasNewFiles reports that DataHandler's server max id is ahead of SessionHandler's local
 * one.
 */
package org.evvotor.androidtts.api;

import android.util.Log;

import org.evvotor.androidtts.storage.DataHandler;
import org.evvotor.androidtts.storage.SessionHandler;

public class ApiRequestHelper {
  public static void login(final String email, final String password, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.LOGIN, null);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
  }
  
  public static void register(final String email, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.REGISTER, null);
        req.addContentParameter("email", email);
        req.addContentParameter("frm_tos", "1");
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
    
  }

  public static void saveText(final String email, final String password, final String text, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.SAVE_TEXT, null);
        req.addContentParameter("text", text);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        // The voice is read from the session when the thread runs, not when saveText is called, so
        // a voice change made in between is the one that gets saved.
        req.addContentParameter("voice", SessionHandler.Singleton().getVoice());
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
  }

  
  public static void getFileIds(final String email, final String password, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.GET_FILE_IDS, null);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        // Fetches one page only: the local max id is sent once and no loop follows, unlike
        // getAllFileId.
        req.addContentParameter("id", SessionHandler.Singleton().getMaxId());
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
  }
  
  public static void getAllFileId(final String email, final String password, final iSpeechAPICallback callback){
     Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Keep fetching pages until the local max id catches up with the server's, or a request fails
        while(serverHasNewFiles()){
          ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.GET_FILE_IDS, null);
          req.addContentParameter("email", email);
          req.addContentParameter("password", password);
          // Each pass sends the current local max id. The next pass asks for a later page only if
          // handling the response has raised that id in SessionHandler; otherwise the same request
          // repeats.
          req.addContentParameter("id", SessionHandler.Singleton().getMaxId());
          String result = req.executeRequest();
          callback.receivedResponse(result);
          Log.d("DEBUG", "Fetching History - Max Id: " +SessionHandler.Singleton().getMaxId());
          // a failed request leaves the max id where it was, so asking again would never end
          if(result == null){
            break;
          }
        }
      }
    });
        t.start();
  }
  
  /**
   * Both ids are parsed as longs. A null or non-numeric id throws, which is printed and counts as
   * no new files, so the loop stops. Example: a server id of 120 and a client id of 100 gives
   * true; once the client reaches 120 it gives false.
   */
  private static boolean serverHasNewFiles(){
    boolean hasNewFiles = false;
    try{
      long server = Long.parseLong(DataHandler.Singleton().getServerMaxId());
      long client = Long.parseLong(SessionHandler.Singleton().getMaxId());
      if(server > client){
        hasNewFiles = true;
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return hasNewFiles;
  }
  
  public static void getText(final String email, final String password, final String fileId, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.GET_TEXT, null);
        // The file id goes under the key fileID here, while deleteFile sends it under the key id.
        req.addContentParameter("fileID", fileId);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
  }
  
  public static void saveVoice(final String email, final String password, final String voice, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.SAVE_VOICE, null);
        req.addContentParameter("voice", voice);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
  }
  
  public static void deleteFile(final String email, final String password, final String fileId, final iSpeechAPICallback callback){
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        ApiRequest req = new ApiRequest(ApiVerbs.POST, Methods.DELETE, null);
        req.addContentParameter("id", fileId);
        req.addContentParameter("email", email);
        req.addContentParameter("password", password);
        String result = req.executeRequest();
        callback.receivedResponse(result);
      }
    });
    t.start();
    
    
  }
}
