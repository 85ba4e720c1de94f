/*
 * Stand-in for the Velocity web server's API, which cannot be had: only what
 * VelocityWebServerModule and VelocityHostExample call.
 */

package solnotra.velocity;

/**
 * A module the Velocity web server loads to produce the pages whose name ends with its extension.
 */
public interface VelocityRequestHandler {

    /**
     * Produces the answer to one request.
     *
     * @param response     the request as the server received it
     * @param documentRoot the folder the server serves
     * @param data         data the server hands every module (may be null)
     * @return the status, headers and content to send, or null when the page could not be made
     */
    VelocityHandlerData handle(VelocityServerResponse response, String documentRoot, Object data);

    /**
     * @return the file extension this module handles, such as ".ywp"
     */
    String getExtension();
}
