package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import androidx.fragment.app.Fragment

/**
 * The snap panel of ToolsSnapHolderFragment: snap to point, snap to angle, angle lock and the lock
 * angle.
 */
class SnapFragment : Fragment()
