/*
 * Stand-in for the remote services that the app calls and that can't be had here (the web data
 * service and the other services registered below). One small local HTTP server on localhost; the app's
 * configuration (res/values) points its service addresses at it. Each service is a handler class
 * in this package, registered below under its path, answering from its own data under stubs/data.
 * Tests and README's start command start it; it runs until the JVM ends.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The port that the configuration's service addresses name. */
    public static final int PORT = 18089;

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once; a server already listening on the port (another test sandbox's) is left as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        // each service under its path
        created.createContext("/santamaria/", new AccountService());
        created.createContext("/projects/", new ProjectService());
        created.createContext("/shop/", new ShopService());
        created.createContext("/data/", new DataService(data("data")));
        created.createContext("/stockists/", new StockistService());
        created.createContext("/testers/", new TesterOrderService());
        NewsService.register(created);
        created.createContext("/videos/", new VideoService());
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /** A file or folder of the stand-in services' own data, stubs/data/name. */
    public static Path data(String name) {
        return Paths.get(System.getProperty("stubs.data", "stubs/data")).resolve(name);
    }
}
