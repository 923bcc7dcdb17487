/*
 * Holds the request codes passed with runtime permission requests, so a result callback can tell
 * which request it is answering. Each value is distinct, running from 10001 to 10011, and any new
 * code must not reuse one of them.
 */
package com.norsazo.cooper;

public class PermissionRequestCodes {

    public static final int STOCKIST_REQUEST_LOCATION = 10001;
    public static final int VISUALISER_REQUEST_FILES = 10002;

    public static final int VISUALISER_REQUEST_CAMERA = 10003;
    public static final int LIVE_VISUALISER_REQUEST_CAMERA = 10004;
    public static final int COLOUR_PICKER_REQUEST_GALLERY = 10005;
    public static final int COLOUR_PICKER_REQUEST_CAMERA = 10006;
    public static final int PRODUCT_DETAILS_DOWNLOAD_PDF = 10007;
    public static final int PRODUCT_FINDER_BARCODE_REQUEST_CAMERA = 10008;
    public static final int STOCKIST_MAP_REQUEST_LOCATION = 10009;
    public static final int PROJECT_OVERVIEW_DOWNLOAD_PDF = 10010;
    public static final int STOCKIST_WEBSITE_REQUEST_LOCATION = 10011;
}
