/*
 * Builds the map of names that JavaScript fetches through RNDownload.getNativeConstants. It holds
 * event name prefixes, a network-change message, HTTP header names, a JSON content type and the
 * keys used in task, track and progress maps. Several values are also written as literals in
 * native code, such as "trackInfos", "downloadInfoUrl", "publicationUuid", "isDownloaded" and the
 * "RNDownload" tag. A change to one of those values therefore has to be made on both sides.
 */
package com.allania.host.download;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * Declared abstract and holding only a static method, so it is used without creating an instance.
 */
public abstract class RNDownloadConstants {

    /**
     * Fills a new map on every call, so callers never share one map.
     */
    static final ReadableMap getConstants() {

        final WritableMap constants = Arguments.createMap();

        constants.putString("EVENT_DOWNLOAD_INFO", "RNDownloadInfo-");
        constants.putString("EVENT_DOWNLOAD_PROGRESS", "RNDownloadProgress-");
        constants.putString("EXCEPTION_NETWORK_CHANGE", "Network change");
        constants.putString("FIELD_TYPE_JSON", "application/json");
        constants.putString("HEADER_ACCEPT", "accept");
        constants.putString("HEADER_AUTHORIZATION", "Authorization");
        constants.putString("HEADER_CONTENT_TYPE", "content-type");
        constants.putString("HEADER_HARDWARE_ID", "Hardware-Id");
        constants.putString("HEADER_RESELLER_ID", "Reseller-Id");
        constants.putString("INFO_FILE_SIZE", "fileSize");
        constants.putString("KEY_AUTHOR", "author");
        constants.putString("KEY_DOWNLOAD_INFO_URL", "downloadInfoUrl");
        constants.putString("KEY_DURATION", "duration");
        constants.putString("KEY_FILE_NAME", "fileName");
        constants.putString("KEY_FILE_PATH", "filePath");
        constants.putString("KEY_HAS_PROGRESS_EVENT", "hasProgressEvent");
        constants.putString("KEY_IS_CANCELLED", "isCancelled");
        constants.putString("KEY_IS_DOWNLOADED", "isDownloaded");
        constants.putString("KEY_OVERALL_PROGRESS", "overallProgress");
        constants.putString("KEY_PUBLICATION_TRACK", "publicationTrack");
        constants.putString("KEY_PUBLICATION_UUID", "publicationUuid");
        constants.putString("KEY_PROGRESS", "progress");
        constants.putString("KEY_REL_FILE_PATH", "relativeFilePath");
        constants.putString("KEY_TITLE", "title");
        constants.putString("KEY_TRACK_INFO", "trackInfo");
        constants.putString("KEY_TRACK_INFOS", "trackInfos");
        constants.putString("TAG", "RNDownload");

        // The copy is what the caller receives, so the map filled above is not handed out.
        return constants.copy();
    }
}
