// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.adapter;

import java.util.Map;

/** The base of ad adapters. */
public class AdAdapter<T> extends BaseAdapter<T> {
    public enum AdPosition { PRE, MID, POST, UNKNOWN }

    public enum ManifestError { NO_RESPONSE, EMPTY_RESPONSE, WRONG_RESPONSE }

    public interface AdAdapterEventListener extends AdapterEventListener {
        void onAdInit(Map<String, String> params);
        void onManifest(Map<String, String> params);
        void onQuartile(Map<String, String> params);
        void onClick(Map<String, String> params);
        void onAdBreakStart(Map<String, String> params);
        void onAdBreakStop(Map<String, String> params);
    }

    private String adInsertionType;

    public AdAdapter(T player) { super(player); }

    public String getAdInsertionType() { return adInsertionType; }
    public void setAdInsertionType(String adInsertionType) { this.adInsertionType = adInsertionType; }
    public AdPosition getPosition() { return AdPosition.UNKNOWN; }

    public void fireError(String code, String message, String metadata) {
        fireError(params("errorCode", code, "errorMsg", message, "errorMetadata", metadata));
    }

    public void fireManifest(ManifestError error, String message) {
        fireManifest(params("errorType", error.name(), "errorMsg", message));
    }
}
