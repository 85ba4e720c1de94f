/*
 * Stand-in for the Velocity web server, which cannot be had: it does the host's part for one
 * request and no more, so that VelocityWebServerModule can be run.
 */

import solnotra.velocity.VelocityHandlerData;
import solnotra.velocity.VelocityServerResponse;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.util.HashMap;

/**
 * Hands one request for a .ywp page to VelocityWebServerModule and prints the answer.
 * Usage: {@code VelocityHostExample page.ywp "a=1" "b=2"} (the page, the query string, the POST body).
 */
public class VelocityHostExample {

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Usage: VelocityHostExample $page $query_string $post_body");
            return;
        }

        HashMap<ZPEType, ZPEType> headers = new HashMap<>();
        headers.put(new ZPEString("Host"), new ZPEString("127.0.0.1"));
        headers.put(new ZPEString("User-Agent"), new ZPEString("VelocityHostExample"));

        File page = new File(args[0]).getAbsoluteFile();
        VelocityServerResponse response = new VelocityServerResponse(page.getPath(), "127.0.0.1", 1, 0, headers, args[1], args[2]);
        VelocityHandlerData result = new VelocityWebServerModule().handle(response, page.getParent(), null);

        if (result == null) {
            System.err.println("The module could not produce the page.");
            return;
        }
        System.out.println("Status: " + result.getStatus());
        result.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
        System.out.println();
        System.out.println(result.getContent());
    }
}
