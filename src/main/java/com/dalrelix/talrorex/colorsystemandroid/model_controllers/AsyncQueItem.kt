/*
 * Bundles a file tag string with a PullDownAssetAsyncTask in one value-equal record.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import edu.talrorex.shorthaircuttingsystem.api_calls.PullDownAssetAsyncTask

data class AsyncQueItem (val fileTag: String, val asyncTask: PullDownAssetAsyncTask)
