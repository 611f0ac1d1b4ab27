/*
 * Hosts a three-tab panel that shows one child fragment, for tools, shapes or snapping, in a
 * shared container. onViewCreated always starts on the tools tab and then wires the three buttons
 * to onClick. Taps are ignored while DiagramEditorStackPropertyController reports that the drawing
 * view is being touched. Each tab switch first marks the matching button as selected and then
 * replaces the container's fragment with a new instance. Only the currently shown child is kept as
 * a reference.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.dalrelix.talrorex.colorsystemandroid.misc.DiagramTab
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

class ToolsSnapHolderFragment : Fragment(), View.OnClickListener {
    /**
     * buildFragment keeps at most one of these three references non-null, namely the fragment
     * currently in the container.
     */
    private var _toolsFragment: ToolsFragment? = null
    private var _shapesFragment: ShapesFragment? = null
    private var _snapFragment: SnapFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tools_snap_holder, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A re-created view always goes back to the tools tab, whatever tab was shown before.
        updateButtons(DiagramTab.TOOLS)
        buildFragment(DiagramTab.TOOLS)

        requireView().findViewById<Button>(R.id.fragmentToolsSnapToolsButton).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragmentToolsSnapShapeButton).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragmentToolsSnapSnapButton).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // While the drawing view reports a touch, tab taps do nothing, so the panel cannot change
        // during a drawing gesture.
        if (DiagramEditorStackPropertyController.isDrawViewTouching) {
            return
        }
        // The clicked view is compared against each button looked up again; a view matching none
        // of them changes nothing.
        if (v == requireView().findViewById<Button>(R.id.fragmentToolsSnapToolsButton)) {
            updateButtons(DiagramTab.TOOLS)
            buildFragment(DiagramTab.TOOLS)
        } else if (v == requireView().findViewById<Button>(R.id.fragmentToolsSnapShapeButton)) {
            updateButtons(DiagramTab.SHAPE)
            buildFragment(DiagramTab.SHAPE)
        } else if (v == requireView().findViewById<Button>(R.id.fragmentToolsSnapSnapButton)) {
            updateButtons(DiagramTab.SNAP)
            buildFragment(DiagramTab.SNAP)
        }
    }

    /**
     * Exactly one button ends up selected, which lets the buttons' selected state show the active
     * tab.
     */
    private fun updateButtons(tab: DiagramTab) {
        when (tab) {
            DiagramTab.TOOLS -> {
                requireView().findViewById<Button>(R.id.fragmentToolsSnapToolsButton).isSelected = true
                requireView().findViewById<Button>(R.id.fragmentToolsSnapShapeButton).isSelected = false
                requireView().findViewById<Button>(R.id.fragmentToolsSnapSnapButton).isSelected = false
            }
            DiagramTab.SHAPE -> {
                requireView().findViewById<Button>(R.id.fragmentToolsSnapToolsButton).isSelected = false
                requireView().findViewById<Button>(R.id.fragmentToolsSnapShapeButton).isSelected = true
                requireView().findViewById<Button>(R.id.fragmentToolsSnapSnapButton).isSelected = false
            }
            DiagramTab.SNAP -> {
                requireView().findViewById<Button>(R.id.fragmentToolsSnapToolsButton).isSelected = false
                requireView().findViewById<Button>(R.id.fragmentToolsSnapShapeButton).isSelected = false
                requireView().findViewById<Button>(R.id.fragmentToolsSnapSnapButton).isSelected = true
            }
        }
    }

    /**
     * A fresh fragment is created on every call, even when the same tab is tapped again, so a
     * child keeps no state of its own. ToolsFragment, for example, rebuilds its selection from the
     * controller.
     */
    private fun buildFragment(tab: DiagramTab) {
        when (tab) {
            DiagramTab.TOOLS -> {
                val toolsFragment = ToolsFragment()
                // replace removes whatever child is in the container. The tag lets the child be
                // found with findFragmentByTag, and commit schedules the transaction instead of
                // running it at once.
                childFragmentManager.beginTransaction().replace(R.id.fragmentToolsSnapFragmentContainer, toolsFragment, "toolsFragment").commit()
                _toolsFragment = toolsFragment
                _shapesFragment = null
                _snapFragment = null
            }
            DiagramTab.SHAPE -> {
                val shapesFragment = ShapesFragment()
                childFragmentManager.beginTransaction().replace(R.id.fragmentToolsSnapFragmentContainer, shapesFragment, "shapesFragment").commit()
                _toolsFragment = null
                _shapesFragment = shapesFragment
                _snapFragment = null
            }
            DiagramTab.SNAP -> {
                val snapFragment = SnapFragment()
                childFragmentManager.beginTransaction().replace(R.id.fragmentToolsSnapFragmentContainer, snapFragment, "snapFragment").commit()
                // The other two references are cleared, so stale fragments that were removed are
                // not kept.
                _shapesFragment = null
                _toolsFragment = null
                _snapFragment = snapFragment
            }
        }
    }
}
