/*
 * Stand-in for the Velocity web server's API, which cannot be had: only what
 * VelocityWebServerModule and VelocityHostExample call.
 */

package solnotra.velocity;

import java.util.HashMap;

/**
 * What a module hands back to the Velocity web server: the status, headers and content to send.
 */
public class VelocityHandlerData {

    private int status;
    private HashMap<String, String> headers = new HashMap<>();
    private String content = "";

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
