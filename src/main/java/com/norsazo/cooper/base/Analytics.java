/*
 * Builds short text labels that describe app objects for analytics events, and keeps an enabled
 * flag in step with a usage-statistics preference. Each static label helper returns the literal
 * "null" for a null argument and otherwise uses codes, names or IDs. An instance listens to the
 * SharedPreferences given to its constructor and updates the flag when the preference under
 * usageStatsKey changes.
 */
package com.norsazo.cooper.base;

import android.content.SharedPreferences;
import android.os.Build;

import com.norsazo.colour.Colour;
import com.norsazo.colour.collection.Collection;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.news.NewsArticle;
import com.norsazo.cooper.stockist.Stockist;
import com.norsazo.cooper.video.Video;
import com.norsazo.product.CategoryEntry;
import com.norsazo.product.Product;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class Analytics implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each category reports a name separate from its constant, e.g. PROMO reports
     * "PromotionalMessage".
     */
    public enum EventCategory {

        PRODUCT_FILTER("ProductFilter"),
        BUTTON("Button"),
        VIEW_ITEM("ViewItem"),
        SAVED_ITEM("SavedItem"),
        ORDER_ITEM("OrderItem"),
        SOCIAL("Social"),
        SHARE_ITEM("ShareItem"),
        VISUALIZER("Visualizer"),
        ERRORS("Errors"),
        COMMERCE("Commerce"),
        PROMO("PromotionalMessage"),
        ACCOUNT("Account");

        private String name;

        private EventCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String usageStatsKey;
    /**
     * Starts false and changes only through setEnabled.
     */
    private boolean enabled;

    private static final String NULL = "null";

    public static String getLabelForColour(Colour x) {
        if (x == null) {
            return NULL;
        }
        // Prefers a non-empty code; if the code is null or empty, the name is used.
        if (x.getCode() != null && x.getCode().length() > 0) {
            return x.getCode();
        }
        return x.getName();
    }

    public static String getLabelForColours(List<Colour> x) {
        if (x == null) {
            return NULL;
        }
        StringBuilder sb = new StringBuilder();
        for (Colour c : x) {
            // Commas go only between labels, so colours coded R1 and B2 around a null entry give
            // "R1,null,B2", and an empty list gives "".
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getLabelForColour(c));
        }
        return sb.toString();
    }

    public static String getLabelForProduct(SavedItemsRepository.ProductWithColour x) {
        if (x == null) {
            return NULL;
        }
        return String.format(Locale.US, "%s, %s", x.productCode, getLabelForColour(x.colour));
    }

    public static String getLabelForProduct(Product product, Colour colour) {
        if (product == null) {
            return NULL;
        }
        // Wraps the code and colour so this overload gives exactly the same label as the
        // ProductWithColour one.
        SavedItemsRepository.ProductWithColour productWithColour = new SavedItemsRepository.ProductWithColour(product.getProductCode());
        productWithColour.colour = colour;
        return getLabelForProduct(productWithColour);
    }

    public static String getLabelForVideo(Video x) {
        if (x == null) {
            return NULL;
        }
        return x.getName();
    }

    public static String getLabelForStockist(Stockist x) {
        if (x == null) {
            return NULL;
        }

        // The label is the name and postal code, such as "Central, 2000".
        return String.format(Locale.US, "%s, %s", x.getName(), x.getAddress().getPostalCode());
    }

    public static String getLabelForCollection(Collection x) {
        if (x == null) {
            return NULL;
        }
        return x.getName();
    }

    public static String getLabelForCategoryEntry(CategoryEntry x) {
        if (x == null) {
            return NULL;
        }
        return x.getName();
    }

    public static String getLabelForNewsArticle(NewsArticle x) {
        if (x == null) {
            return NULL;
        }
        return String.format("%s - %s", x.getId(), x.getSubject());
    }


    public static String getDeviceDescription() {
		return Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" +
				Build.MODEL + "/" + Build.VERSION.SDK_INT;
	}

    @Inject
    public Analytics(String usageStatsKey, SharedPreferences prefs) {

        this.usageStatsKey = usageStatsKey;
        // Later changes to any key reach onSharedPreferenceChanged. The stored value is not read
        // here, so enabled stays false until the key changes or setEnabled is called.
        prefs.registerOnSharedPreferenceChangeListener(this);

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the usage-stats key matters. If that key is absent after the change, getBoolean's
        // default of true turns analytics on.
        if (key != null && key.equals(usageStatsKey)) {
            setEnabled(sharedPreferences.getBoolean(usageStatsKey, true));
        }
    }
}
