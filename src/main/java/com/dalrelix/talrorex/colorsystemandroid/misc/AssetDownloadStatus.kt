package com.dalrelix.talrorex.colorsystemandroid.misc

/// Tells what happened with the asset download
enum class AssetDownloadStatus {
    DOWNLOADED,
    ERROR,
    /**
     * One value covers both causes, so callers cannot tell them apart.
     */
    ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED
}
