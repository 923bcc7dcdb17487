/*
 * Exercises the news tab and NewsRepository under Robolectric. The first test starts the home
 * screen while the default ProxySelector points at a closed local port, so the first feed load
 * fails. It then switches connectivity off and on through a shadowed ConnectivityManager and
 * expects the tab to list news and hot topics and to open an article. The second test talks to
 * StubServer on localhost port 18089 and checks which FailureReason each bad feed URL gives.
 */
package com.norsazo.cooper.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.http.WebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the active network to Wi-Fi, connected or not, sends the connectivity broadcast, and
     * then drains the main looper so that receivers react before the caller asserts.
     */
    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the tab's status line, which is used both as a wait condition and in assertions.
     */
    private static String status(Fragment tab) {
        return ((TextView) tab.getView().findViewById(R.id.status)).getText().toString();
    }

    private static String title(GridView grid, int position) {
        return ((NewsArticle) grid.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void listsNewsAndHotTopicsAfterTheServerFailedAndTheNetworkCameBackAndOpensAnArticle() throws Exception {
        // Binding to port 0 gets a free port, and closing the socket straight away leaves nothing
        // listening on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector network = ProxySelector.getDefault();
        // Requests that consult the default ProxySelector now go to that closed port, and the wait
        // below expects the not-responding status.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closedPort)));
        HomeActivity home;
        Fragment tab;
        try {
            home = HomeScreen.start();
            tab = HomeScreen.openTab(home, R.string.title_tab_news);
            HomeScreen.idleUntil(() -> status(tab).equals(home.getString(R.string.subtitle_news_server_not_responding)));
        } finally {
            // The selector is restored in finally, so a failed wait cannot leave later code routed
            // to the closed port.
            ProxySelector.setDefault(network);
        }
        // Going offline replaces the failure status with the offline one.
        setConnected(false);
        assertEquals(home.getString(R.string.subtitle_news_offline), status(tab));
        // Coming back online makes the tab load again, now without the bad proxy.
        setConnected(true);

        // the published stories, newest first: a story without a title shows its subject
        GridView grid = tab.getView().findViewById(R.id.gridView);
        // The null check covers the time before the adapter is set, and the count of 2 means both
        // stories have arrived.
        HomeScreen.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("Trade Centres Open Late", title(grid, 0));
        assertEquals("New colours for spring", title(grid, 1));

        ((Spinner) tab.getView().findViewById(R.id.newsType)).setSelection(1);
        // After the type spinner moves to position 1, the list reloads as hot topics, which hold
        // one story.
        HomeScreen.idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Five tips for painting ceilings", title(grid, 0));

        // Clicking the first cell opens the article, and executePendingTransactions commits the
        // fragment change so that home_content holds the article view at once.
        grid.performItemClick(null, 0, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        View article = home.getSupportFragmentManager().findFragmentById(R.id.home_content).getView();
        assertEquals("Five tips for painting ceilings", ((TextView) article.findViewById(R.id.title)).getText().toString());
        assertEquals("Work away from the light, keep a wet edge and use an extension pole.",
                ((TextView) article.findViewById(R.id.contents)).getText().toString());
    }

    @Test
    public void aFeedThatIsNotJsonIsToldApartFromAServerThatDoesNotAnswer() throws Exception {
        // StubServer answers on localhost port 18089, which both feed URLs below use.
        StubServer.start();
        // A real WebClient with its own single-thread executor, the app's asset JSON client and a
        // cookie jar.
        WebClient webClient = new WebClient(Executors.newSingleThreadExecutor(), () -> AndroidHttpClient.newInstance("Cooper"),
                new JsonClient(app.getAssets()), new CookieJar(app));
        // The PNG path returns a body that is not JSON, which gives JSON_SYNTAX_ERROR rather than
        // NO_RESPONSE_FROM_SERVER.
        assertEquals(NewsRepositoryCallbackHandler.FailureReason.JSON_SYNTAX_ERROR,
                failure(webClient, "http://localhost:18089/web/images/iphone/news/thumb/spring.png"));
        // The none.json path gives NO_RESPONSE_FROM_SERVER, so a failed fetch is reported
        // separately from a bad body.
        assertEquals(NewsRepositoryCallbackHandler.FailureReason.NO_RESPONSE_FROM_SERVER,
                failure(webClient, "http://localhost:18089/news/none.json"));
    }

    /**
     * Requests the NEWS list from the given feed and returns the reason reported on failure.
     * Runnable::run makes NewsRepository run what it hands to its executor on the calling thread,
     * while WebClient keeps its own executor, so the AtomicReference carries the reason across
     * threads and idleUntil waits until it is set. The success callback is empty, so a feed that
     * parses never sets a reason.
     */
    private static NewsRepositoryCallbackHandler.FailureReason failure(WebClient webClient, String feed) throws Exception {
        AtomicReference<NewsRepositoryCallbackHandler.FailureReason> failure = new AtomicReference<>();
        new NewsRepository(Runnable::run, webClient, new URL(feed)).requestNewsArticles(NewsRepository.ArticleType.NEWS,
                new NewsRepositoryCallbackHandler() {
                    @Override
                    public void newsArticleRepositoryFinished(List<NewsArticle> articles) {
                    }

                    @Override
                    public void newsArticleRepositoryFailed(FailureReason reason) {
                        failure.set(reason);
                    }
                });
        HomeScreen.idleUntil(() -> failure.get() != null);
        return failure.get();
    }
}
