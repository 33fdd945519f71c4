/*
 * Provides the hold-set step of the wall wizard as a multiple-choice list. Hold sets are read for
 * the product size and layout already chosen in earlier steps, and any earlier selection is
 * trimmed to the listed ids. The selected ids live in the shared view model as a set, and every
 * select or unselect updates that set and enables Next only while at least one id is selected.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.service.AllServices

class WallWizardHoldSetFragment : WallWizardPickMultipleFragment() {

  private lateinit var holdSets: List<HoldSet>

  companion object {
    fun newInstance(): Fragment {
      val fragment = WallWizardHoldSetFragment()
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
    // Next is enabled on entry only if a selection already exists in the view model.
    viewModel.nextEnabled = viewModel.holdSetIds.size > 0
  }

  override fun populateData() {
    // Requires the product size and layout steps to have filled in the view model; otherwise it
    // throws.
    val productSizeId = viewModel.productSizeId
      ?: throw NullPointerException("WallWizardHoldSetFragment: populateData: NullPointerException: productSizeId is null.")
    val layoutId = viewModel.layoutId
      ?: throw NullPointerException("WallWizardHoldSetFragment: populateData: NullPointerException: layoutId is null.")
    holdSets = AllServices.readListedHoldSets(productSizeId, layoutId)

    // LinkedHashSet keeps listing order, and intersect keeps the receiver's order.
    val holdSetIds = LinkedHashSet<Int>()
    for (holdSet in holdSets) {
      holdSetIds.add(holdSet.id)
    }
    val previousIds = viewModel.holdSetIds
    if (previousIds != null) {
      // Keeps only previously chosen ids still listed; for example, previous {3, 7} and listed {1,
      // 3} leave {3}.
      viewModel.holdSetIds = holdSetIds.intersect(previousIds)
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * Options.
   * --------------------------------------------------------------------------------------------*/

  override val introductionText: String get() {
    return getString(R.string.wall_wizard_hold_sets_introduction)
  }

  override val itemCount: Int get() {
    return holdSets.size
  }

  override fun getLabelFor(index: Int): String {
    return holdSets[index].name
  }

  override fun isSelected(index: Int): Boolean {
    return viewModel.holdSetIds.contains(holdSets[index].id)
  }

  override fun onSelect(index: Int) {
    // The plus operator produces a new set; adding an id already present leaves it unchanged, and
    // minus on an absent id does likewise.
    viewModel.holdSetIds = viewModel.holdSetIds + holdSets[index].id
    viewModel.nextEnabled = viewModel.holdSetIds.size > 0
  }

  override fun onUnselect(index: Int) {
    viewModel.holdSetIds = viewModel.holdSetIds - holdSets[index].id
    viewModel.nextEnabled = viewModel.holdSetIds.size > 0
  }

  override fun getDescriptionFor(index: Int): String {
    // No description.
    return ""
  }
}
