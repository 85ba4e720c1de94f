/*
 * Handles requests for scripted pages, reporting .ywp as its extension: handle reads the requested
 * file as UTF-8 text and runs it through a ZENWebParser with the request data bound as script
 * variables. queryToAssoc turns the query string and the POST body into maps, which handle binds
 * as $_GET and $_POST beside $_SERVER and $_HEADERS. The parser's output becomes the body, its
 * headers the response headers, and the status is 200. Any exception along the way makes handle
 * return null instead of a result.
 */
import solnotra.HelperFunctions;
import solnotra.velocity.VelocityHandlerData;
import solnotra.velocity.VelocityRequestHandler;
import solnotra.velocity.VelocityServerResponse;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENWebParser;

import java.util.HashMap;

public class VelocityWebServerModule implements VelocityRequestHandler {

  /**
   * Splits at each '&' and then at the first '=' of each part, so "a=1&b=x=y&c" gives a→"1",
   * b→"x=y" and c→"". Names and values are stored as written, with no percent-decoding.
   */
  private static ZPEMap queryToAssoc(String str){
    //This does not do multi-dimensional arrays
   ZPEMap result = new ZPEMap();
   // Without this early return, "".split("&") would yield one empty part and the map would get an
   // empty name.
   if(str.isEmpty()){
    return result;
   }
   String[] arguments = str.split("&");
   String arg = ""; 
   int nameLen = 0;
   for(int i=0; i<arguments.length; i++){
    arg = arguments[i];      
    nameLen = -1;
    // Only the first '=' counts, so any later '=' stays inside the value.
    for(int r=0;r<arg.length();r++){
     if(arg.charAt(r)=='='){
      nameLen=r;
      break;
     }
    }
    //A parameter without '=' has an empty value
    if(nameLen == -1){
     result.put(new ZPEString(arg), new ZPEString(""));
     continue;
    }
    // A trailing '=' as in "a=" gives an empty value, since substring(nameLen+1) then starts at
    // the end of the string.
    result.put(new ZPEString(arg.substring(0,nameLen)),new ZPEString(arg.substring(nameLen+1)));
   }
   return result;
  }

  @Override
  public VelocityHandlerData handle(VelocityServerResponse response, String documentRoot, Object data) {
    try{
          
        VelocityHandlerData result = new VelocityHandlerData();
        String content = HelperFunctions.readFileAsString(response.getFile(), "utf-8");
        
        ZENWebParser zenWebParser = new ZENWebParser(5);

        HashMap<String, ZPEType> variables = new HashMap<>();


        // Request and server details that the script can read, including the script's own path and
        // the document root.
        ZPEMap $_SERVER = new ZPEMap();
        $_SERVER.put(new ZPEString("REMOTE_ADDRESS") , new ZPEString(response.getRemoteAddress()));
        $_SERVER.put(new ZPEString("SCRIPT") , new ZPEString(response.getFile()));
        $_SERVER.put(new ZPEString("VELOCITY_MAJOR_VERSION"), new ZPENumber(response.getServerMajorVersion()));
        $_SERVER.put(new ZPEString("VELOCITY_MINOR_VERSION"), new ZPENumber(response.getServerMinorVersion()));
        $_SERVER.put(new ZPEString("DOCUMENT_ROOT"), new ZPEString(documentRoot));
        variables.put("$_SERVER", $_SERVER);

        ZPEMap $_HEADERS = new ZPEMap();
        // The request headers are copied into a ZPEMap so the script sees them as a ZPE map.
        $_HEADERS.putAll(response.getHeaders());
        variables.put("$_HEADERS", $_HEADERS);

        ZPEMap $_GET = queryToAssoc(response.getQueryString());
        variables.put("$_GET", $_GET);

        ZPEMap $_POST = queryToAssoc(response.getPOSTString());
        variables.put("$_POST", $_POST);

        // The parser gets the whole file text and the four variable maps.
        String output = zenWebParser.parse(content, variables);

        // The headers are read only after parse has run.
        HashMap<String, String> headers = zenWebParser.getHeaders();

        // HashMap.put replaces any X-Powered-By header already in the map.
        headers.put("X-Powered-By", "ZPE/YASS 1.13.6");

        String http_header = "200";

        // The status is fixed: the literal "200" is converted through stringToInteger.
        result.setStatus(HelperFunctions.stringToInteger(http_header));
        result.setHeaders(headers);
        result.setContent(output);
        return result;

    } catch (Exception e) {
        // The exception is dropped and the caller receives null instead of a result.
        return null;
    }
  }

  @Override
  public String getExtension() {
    return ".ywp";
  }
  
}
