package app.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.welriria.app.TappedApp;

import app.net.DataCallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {
    HttpServer server;
    String base;
    final AtomicInteger visits = new AtomicInteger();
    final ArrayList<String> answers = new ArrayList<>();

    /** Records what the loader hands its delegates: the text, or "failed". */
    final DataCallback delegate = new DataCallback() {
        @Override
        public void dataLoaded(String data, String url) {
            answers.add(data);
        }

        @Override
        public void dataFailed(String data, String url) {
            answers.add("failed");
        }
    };

    @Before
    public void startServer() throws Exception {
        // /report answers with its visit count; /flaky is missing on the first visit only
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int visit = visits.incrementAndGet();
            byte[] body = ("visit " + visit + "\nsnow\u00A0& sun").getBytes(StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/flaky") && visit == 1;
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void load(String path, long refresh) throws InterruptedException {
        int before = answers.size();
        TappedApp.sessionData.loadData(delegate, base + path, refresh);
        for (int wait = 0; wait < 100 && answers.size() == before; wait++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void textIsCachedWithinTheRefreshIntervalAndFetchedAgainAfterIt() throws Exception {
        load("/report", 60000);
        load("/report", 60000);
        Thread.sleep(5);
        load("/report", 1);
        // non-breaking spaces and newlines become spaces, a bare "& " is escaped for the XML parsers
        assertEquals("[visit 1 snow &amp; sun, visit 1 snow &amp; sun, visit 2 snow &amp; sun]", answers.toString());
    }

    @Test
    public void aFailedLoadIsReportedAndTheNextLoadTriesAgain() throws Exception {
        load("/flaky", 60000);
        load("/flaky", 60000);
        assertEquals("[failed, visit 2 snow &amp; sun]", answers.toString());
    }

    @Test
    public void aPostsAnswerReachesItsCallback() throws Exception {
        TappedApp.sessionData.postRequest(base + "/subscribe", "application/json; charset=utf-8", "{}", new AsyncLoader.Callback() {
            @Override
            public void onSuccess(Object responseBody) {
                answers.add((String) responseBody);
            }
        });
        for (int wait = 0; wait < 100 && answers.isEmpty(); wait++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("[visit 1\nsnow\u00A0& sun]", answers.toString());
    }
}
