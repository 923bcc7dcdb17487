/*
 * Looks a barcode up in the product repository on the network executor and hands the answer to the
 * result handler on the main thread. A lookup that throws a RuntimeException reaches the handler
 * as handleFailure with the same barcode, so each call ends in one of the two handler methods, run
 * after the lookup has finished.
 */
package com.norsazo.cooper.infrastructure;

import com.norsazo.cooper.barcode.ProductBarcodeService;
import com.norsazo.cooper.base.Threading;
import com.norsazo.product.ProductRepository;

import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Finds a barcode's product among the barcodes of the product feed, in the product repository.
 */
public class LocalProductBarcodeService implements ProductBarcodeService {

    private final ProductRepository productRepository;
    private final Executor backgroundExecutor;
    private final Executor mainThreadExecutor;

    @Inject
    public LocalProductBarcodeService(ProductRepository productRepository,
            @Threading.Network Executor backgroundExecutor,
            @Threading.MainThread Executor mainThreadExecutor) {
        this.productRepository = productRepository;
        this.backgroundExecutor = backgroundExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    @Override
    public void findProductCodeForBarcode(final String barcode, final ResultHandler handler) {
        // The repository read runs off the calling thread, so this method returns before any
        // result exists.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String productCode = productRepository.getProductCodeForBarcode(barcode);
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Both outcomes are passed back through the main thread executor,
                            // never called straight from the network thread.
                            handler.handleProductCode(barcode, productCode);
                        }
                    });
                } catch (final RuntimeException e) {
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleFailure(barcode, e);
                        }
                    });
                }
            }
        });
    }
}
