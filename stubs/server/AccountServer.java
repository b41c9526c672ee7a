/*
 * Stand-in for the account server, which can't be had here. As the account check must stay in force,
 * it refuses every activation. The start reaches it as the app's server host through the JVM's
 * http.proxyHost/http.proxyPort, which start() points at it.
 */
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AccountServer {
    public static MockWebServer start() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":1,\"msg\":\"本设备未开通服务\"}");
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }
}
