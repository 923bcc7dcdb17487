package com.norsazo.cooper.barcode;

/**
 * Finds the product that a scanned barcode belongs to. The handler is called on the main thread.
 */
public interface ProductBarcodeService {

    interface ResultHandler {
        /**
         * @param productCode the product's code, or null when no product has this barcode
         */
        void handleProductCode(String barcode, String productCode);

        void handleFailure(String barcode, Exception e);
    }

    void findProductCodeForBarcode(String barcode, ResultHandler handler);
}
