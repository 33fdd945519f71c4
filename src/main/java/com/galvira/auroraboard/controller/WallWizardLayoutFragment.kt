/*
 * Provides the layout step of the wall wizard as a single-choice list. populateData reads the
 * listed layouts and clears the stored layout id when it is no longer among them. Choosing a
 * layout first needs a logged-in session user, then goes through
 * showPasswordAlertIfPasswordUnknown with a per-user, per-layout identifier, which receives
 * finishSelection as its callback. onPick stores the layout's id and product id and advances the
 * wizard at once.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.service.AllServices

class WallWizardLayoutFragment : WallWizardPickOneFragment() {

  private lateinit var layouts: List<Layout>

  companion object {
    fun newInstance(): Fragment {
      val fragment = WallWizardLayoutFragment()
      val args = Bundle()
      fragment.arguments = args
      return fragment
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * Initialization.
   * --------------------------------------------------------------------------------------------*/

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Next is enabled on entry only when a layout was chosen before.
    viewModel.nextEnabled = viewModel.layoutId != null
  }

  override fun populateData() {
    layouts = AllServices.readListedLayouts()
    // found starts true so that no stored id clears nothing; a stored id absent from the list
    // clears it.
    var found = true
    if (viewModel.layoutId != null) {
      found = false
      for (layout in layouts) {
        if (viewModel.layoutId == layout.id) {
          found = true
          break
        }
      }
    }
    if (!found) {
      viewModel.clearLayoutId()
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * View and view state.
   * --------------------------------------------------------------------------------------------*/

  override val introductionText: String get() {
    return getString(R.string.wall_wizard_layouts_introduction)
  }

  override val itemCount: Int get() {
    return layouts.size
  }

  override fun getLabelFor(index: Int): String {
    return layouts[index].name
  }

  override fun getLockedFor(index: Int): Boolean {
    return layouts[index].hasPassword
  }

  /**
   * Linear search over the list; returns null when no id is stored or the stored id is not listed.
   */
  override val selectedIndex: Int? get() {
    if (viewModel.layoutId != null) {
      val indices = 0..(layouts.size - 1)
      for (i in indices) {
        if (viewModel.layoutId == layouts[i].id) {
          return Integer.valueOf(i)
        }
      }
    }
    return null
  }

  override fun onOptionSelected(option: View, index: Int, checkmark: ImageView) {

    // Without a session user the tap is logged and ignored, and nothing is selected.
    val userId = AllServices.readSession()?.userId ?: run {
      Log.d("<AuroraBoard>", "<WallWizardLayoutFragment><onOptionSelected> END The userId is null. Bailing out.")
      return
    }

    val layout = layouts[index]
    val context = this.context ?: run {
      Log.d("<AuroraBoard>", "<WallWizardLayoutFragment><onOptionSelected> END Context is null. Bailing out.")
      return
    }

    // Combines user and layout ids; for example, user 5 and layout 12 give "user5layout12".
    val passwordIdentifier = "user" + userId + "layout" + layout.id
    // The layout's name and password are passed along, and finishSelection(option, index,
    // checkmark) is the callback handed to this call.
    showPasswordAlertIfPasswordUnknown(context, passwordIdentifier, layout.name, layout.password) {
      finishSelection(option, index, checkmark)
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * Selection.
   * --------------------------------------------------------------------------------------------*/

  override fun onPick(index: Int) {
    val layout = layouts[index]

    // The product id is stored along with the layout id; next() then moves on without a separate
    // tap on Next.
    viewModel.setLayoutId(layout.id, layout.productId)
    viewModel.next()
  }


  /* ----------------------------------------------------------------------------------------------
   * Description.
   * --------------------------------------------------------------------------------------------*/

  override fun getDescriptionFor(index: Int): String {
    return ""
  }
}
