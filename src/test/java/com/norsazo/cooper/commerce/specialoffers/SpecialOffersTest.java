/*
 * Opens the special offers tab, lets StandInBrowser load its web view, and collects the page's
 * links to check how the web view client routes each one. One link leads to a product list, one to
 * product details, and the others to a browser view intent. Links are resolved against the loaded
 * page's address in document order, so the indices used below depend on the page's markup. It ends
 * by reporting a connection error to the client and reading the loading text, which should then
 * hold the offline message.
 */
package com.norsazo.cooper.commerce.specialoffers;

import static com.norsazo.cooper.HomeScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.StandInBrowser;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The special offers tab: the shop's offers page, whose links open product lists, details or the browser. */
@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

    @Test
    public void showsTheOffersPageAndFollowsItsLinks() throws Exception {
        HomeActivity home = HomeScreen.start();
        SpecialOffersFragment offers = (SpecialOffersFragment) HomeScreen.openTab(home, R.string.title_fragment_special_offers);
        WebView web = offers.getView().findViewById(R.id.web_view);
        // Returns the address of the loaded page; the HTML itself is read back afterwards from
        // StandInBrowser.page.
        String page = StandInBrowser.browseLoadedPage(web);
        // A hidden loading overlay shows the page finished loading before its links are read.
        assertEquals(View.GONE, offers.getView().findViewById(R.id.loading_layout).getVisibility());
        List<String> links = new ArrayList<>();
        // Matches every double-quoted href value; each &amp; entity is turned back into & before
        // resolving, so query strings keep their separators, and relative links resolve against
        // the page's address.
        for (Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(StandInBrowser.page); link.find(); ) {
            links.add(new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString());
        }
        // Exactly four links; the one at index 1 is collected but not followed below.
        assertEquals(4, links.size());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // a brand: the products whose names hold it
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        HomeScreen.idleUntil(() -> shown(home) instanceof ProductListFragment);
        // Finishing the shown fragment returns to the offers tab before the next link is tried.
        home.onFragmentFinished();
        // a product with its offer's SKU
        client.shouldOverrideUrlLoading(web, links.get(2));
        HomeScreen.idleUntil(() -> shown(home) instanceof ProductDetailsFragment);
        home.onFragmentFinished();
        // anything else opens in the browser
        client.shouldOverrideUrlLoading(web, links.get(3));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18089/web/stores", browser.getDataString());
        // so does a mail link, which has no path
        client.shouldOverrideUrlLoading(web, "mailto:offers@example.com");
        assertEquals("mailto:offers@example.com", shadowOf(home).getNextStartedActivity().getDataString());

        // the page failing to load shows the offline message
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", page);
        assertEquals(home.getString(R.string.special_offers_offline_message),
                ((TextView) offers.getView().findViewById(R.id.loading_text)).getText().toString());
    }
}
