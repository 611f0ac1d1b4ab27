/*
 * Carries a success flag and an optional error message as one result value.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

data class AssetCallback (val didSucceed: Boolean, val errorMessage: String?)
