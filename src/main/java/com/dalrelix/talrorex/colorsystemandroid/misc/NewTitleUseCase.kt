/*
 * Enumerates four title use cases, USE_CASE_NULL among them.
 */
package com.dalrelix.talrorex.colorsystemandroid.misc

enum class NewTitleUseCase {


    USE_CASE_NULL,
    USE_CASE_CREATE_NEW_COLLECTION,
    USE_CASE_RENAME_COLLECTION,
    USE_CASE_RENAME_DIALOG

}
