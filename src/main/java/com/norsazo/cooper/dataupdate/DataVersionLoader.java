package com.norsazo.cooper.dataupdate;

import java.util.concurrent.ConcurrentMap;

/**
 * Finds the current version of each data entity in each language: entity name to language to
 * version.
 */
public interface DataVersionLoader {

    /**
     * The result maps entity name to language to version. An entity or language missing from it is
     * not updated.
     */
    void loadWebServiceVersions(Callback<ConcurrentMap<String, ConcurrentMap<String, DataVersion>>> callback);

    interface Callback<T> {
        /**
         * Receives the versions.
         */
        void finished(T result);

        /**
         * Receives the reason the versions could not be found.
         */
        void failed(Exception e);
    }

    /** One entity's data in one language: its version and where to fetch it. */
    interface DataVersion {
        String getEntityName();

        String getLanguage();

        String getVersionNumber();

        /** Null or empty when the source gives none. */
        String getChecksum();

        /** 0 when the source gives none. */
        long getTimestamp();

        /** An HTTP address, or the name of a file bundled under assets/json/. */
        String getUri();
    }
}
