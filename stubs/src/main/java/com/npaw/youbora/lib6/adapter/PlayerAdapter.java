// Stand-in for the analytics library that loads these adapters (the maker's own, not served here): only what the parts call.
package com.npaw.youbora.lib6.adapter;

/** The base of content adapters, and of ad adapters written before AdAdapter. */
public class PlayerAdapter<T> extends BaseAdapter<T> {
    public enum AdPosition { PRE, MID, POST, UNKNOWN }

    public enum ManifestError { NO_RESPONSE, EMPTY_RESPONSE, WRONG_RESPONSE }

    public PlayerAdapter(T player) { super(player); }

    public AdPosition getPosition() { return AdPosition.UNKNOWN; }
    public Boolean getIsLive() { return false; }

    public void fireError(String message, String code, String metadata) {
        fireError(params("errorCode", code, "errorMsg", message, "errorMetadata", metadata));
    }

    public void fireManifest(String error, String message) {
        fireManifest(params("errorType", error, "errorMsg", message));
    }
}
