package com.norsazo.cooper.search;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * What a search looks through: the colours, and the products on sale (with all their texts). Each
 * is read once, when the search first asks for it, on the thread that asks (the search filter's).
 */
public class SearchDataSource {

    /**
     * A FutureTask runs its callable at most once; later run() calls do nothing and get() returns
     * the same result.
     */
    private final FutureTask<List<Colour>> colours;
    private final FutureTask<List<Product>> products;

    @Inject
    public SearchDataSource(final ColourDataRepository colourRepository, final ProductRepository productRepository) {
        colours = new FutureTask<>(new Callable<List<Colour>>() {
            @Override
            public List<Colour> call() {
                return colourRepository.getColours();
            }
        });
        products = new FutureTask<>(new Callable<List<Product>>() {
            @Override
            public List<Product> call() {
                List<Product> live = Lists.newArrayList();
                // a product has a name per language: each code once
                for (String code : Sets.newLinkedHashSet(productRepository.getProductCodesForNamesContaining(""))) {
                    // All attributes are loaded so that every text of the product can be searched.
                    Product product = productRepository.getProductByCode(code, EnumSet.allOf(Product.Attribute.class));
                    // Codes with no product behind them are skipped, as are products that are not
                    // live.
                    if (product != null && product.isLive()) {
                        live.add(product);
                    }
                }
                return live;
            }
        });
    }

    public Future<? extends Iterable<Colour>> getColoursFuture() {
        // Runs on the caller's thread before returning, so the future is done at once. A
        // concurrent caller waits in get(), and a failure comes back from get() as an
        // ExecutionException.
        colours.run();
        return colours;
    }

    public Future<? extends Iterable<Product>> getProductsFuture() {
        products.run();
        return products;
    }
}
