package com.dalrelix.talrorex.colorsystemandroid.misc

//<editor-fold desc="REQUEST CODES">
// request codes
const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
/**
 * Permission and activity request codes share one sequence, 1 to 7, so none collide.
 */
const val REQUEST_CODE_ACTIVITY_LIST = 2
const val REQUEST_CODE_CREATE_DIAGRAM = 3
const val REQUEST_CODE_CREATE_COLLECTION = 4
const val REQUEST_CODE_DIAGRAM_SELECTED = 5
const val REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR = 6
const val MY_PERMISSIONS_REQUEST_CAMERA = 7
//</editor-fold>

// misc
const val drawViewMaxOpacity = 255F
/**
 * 127.5 is half of 255, i.e. 50% of full opacity.
 */
const val drawViewMinOpacity = 127.5F

/**
 * Tag for the Log.d calls in the API tasks.
 */
const val TAG = "devTag"
const val SCALE_FACTOR_FOR_PDF = 2

//<editor-fold desc="CONSTANTS FOR VIEW HOLDERS">
// Important variables for instantiating View Holders

// view types
const val DATA_VIEW_TYPE = -5
/**
 * View-type and delete-state values are distinct negatives from -7 to -3, so none collide.
 */
const val NO_DATA_VIEW_TYPE = -4
const val SEPARATOR_VIEW_TYPE = -3
// position: can delete
const val CAN_DELETE_VIEW_HOLDER = -7
const val CAN_NOT_DELETE_VIEW_HOLDER = -6
//</editor-fold>
