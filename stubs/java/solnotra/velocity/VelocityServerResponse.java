/*
 * Stand-in for the Velocity web server's API, which cannot be had: only what
 * VelocityWebServerModule and VelocityHostExample call.
 */

package solnotra.velocity;

import solnotra.zpe.interfaces.ZPEType;

import java.util.Map;

/**
 * The request the Velocity web server hands a module: the file asked for and what came with it.
 */
public class VelocityServerResponse {

    private final String file;
    private final String remoteAddress;
    private final int majorVersion;
    private final int minorVersion;
    private final Map<ZPEType, ZPEType> headers;
    private final String queryString;
    private final String postString;

    /**
     * @param file          the path of the file asked for
     * @param remoteAddress the address of the client
     * @param majorVersion  the server's major version
     * @param minorVersion  the server's minor version
     * @param headers       the request headers, names and values as ZPE strings
     * @param queryString   the query string ("" when none)
     * @param postString    the POST body ("" when none)
     */
    public VelocityServerResponse(String file, String remoteAddress, int majorVersion, int minorVersion,
                                  Map<ZPEType, ZPEType> headers, String queryString, String postString) {
        this.file = file;
        this.remoteAddress = remoteAddress;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.headers = headers;
        this.queryString = queryString;
        this.postString = postString;
    }

    public String getFile() {
        return file;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getServerMajorVersion() {
        return majorVersion;
    }

    public int getServerMinorVersion() {
        return minorVersion;
    }

    public Map<ZPEType, ZPEType> getHeaders() {
        return headers;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getPOSTString() {
        return postString;
    }
}
