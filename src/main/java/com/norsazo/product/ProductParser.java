package com.norsazo.product;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Reads the products feed of one data format.
 */
public abstract class ProductParser {

    public abstract List<Product> readProductsArray(JsonReader reader) throws IOException;

    /** The product benefits as one text, a bulleted line each. */
    protected String createBenefitsString(Collection<String> benefits) {
        StringBuilder text = new StringBuilder();
        for (String benefit : benefits) {
            // Newlines go only between benefits: [" Durable ", "Washable"] gives "• Durable\n•
            // Washable". An empty collection gives "".
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append("\u2022 ").append(benefit.trim());
        }
        return text.toString();
    }
}
