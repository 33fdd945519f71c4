/*
 * Runs a multi-step wall wizard by showing one child fragment per step, with previous and next
 * menu items. The view model comes from the activity's provider, so it outlives this fragment and
 * is shared with other fragments of the same activity. After onActivityCreated initialises it with
 * the wall UUID and services, observers react to it: enabled-flag changes invalidate the menu so
 * onPrepareOptionsMenu re-reads the flags, a change of current screen replaces the child fragment,
 * and an error message opens a dialog whose OK button clears the message. Menu taps and previous()
 * forward to the view model's next and previous.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.WallWizardServices
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardScreen
import com.galvira.auroraboard.viewmodel.WallWizardViewModel
import android.content.DialogInterface

/**
 * Wall wizard that shows one child fragment per step, with previous and next menu items. The view
 * model is shared with the hosting activity.
 */
class WallWizardFragment : Fragment() {

  /**
   * Assigned only in onActivityCreated, so previous(), onPrepareOptionsMenu and
   * onOptionsItemSelected throw if reached before then or when that method returned early.
   */
  private lateinit var viewModel: WallWizardViewModel
  /**
   * Stays null when the argument is missing or is not a String, and is passed to the view model as
   * is.
   */
  private var wallUUID: String? = null

  companion object {
    fun newInstance(wallUUID: String?): Fragment {
      val fragment = WallWizardFragment()
      val args = Bundle()
      // The key must match the one read in onCreate.
      args.putSerializable("wallUUID", wallUUID)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Any value that is not a String, including null, leaves wallUUID null.
    val uuid = arguments?.getSerializable("wallUUID")
    if (uuid is String) {
      this.wallUUID = uuid
    }
    super.onCreate(savedInstanceState)
    // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
    // invoked.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.activity_single_fragment, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Without an activity the method returns before the view model is assigned or any observer is
    // registered.
    val main = activity ?: return

    // Init model: the view model is scoped to the activity.
    viewModel = ViewModelProvider(main).get(StdWallWizardViewModel::class.java)
    viewModel.init(wallUUID, WallWizardServices.buildWall, WallWizardServices.stringResources)

    // Next and previous menu items: always show both, but enable or disable them accordingly.
    viewModel.observeNextEnabled(this, Observer { updateMenu() })
    // Both observers only invalidate the menu; the actual enabling happens in onPrepareOptionsMenu
    // from the view model's current flags.
    viewModel.observePreviousEnabled(this, Observer { updateMenu() })

    // Swap the child fragment whenever the current step changes.
    viewModel.observePagerCurrent(this, Observer { updatePager() })

    // If an unexpected error occurs, present an alert.
    viewModel.observeUnexpectedErrorMessage(this) { message ->
      updateUnexpectedErrorMessage(message)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.fragment_wall_wizard, menu)
  }

  /**
   * Returns whatever the view model's previous() returns, and requires onActivityCreated to have
   * assigned the view model.
   */
  fun previous(): Boolean {
    return this.viewModel.previous()
  }

  /**
   * Updates the sections pager because the current step changed.
   */
  private fun updatePager() {
    // Every existing child is removed and the new step added in one transaction, so only one step
    // fragment stays in the container; commit runs asynchronously.
    val pagerCurrent = viewModel.pagerCurrent
    val pagerFragment = getPagerFragment(pagerCurrent)
    val fragmentManager = childFragmentManager
    val transaction = fragmentManager.beginTransaction()
    for (fragment in fragmentManager.fragments) {
      transaction.remove(fragment)
    }
    transaction.add(R.id.fragment_container, pagerFragment)
    transaction.commit()
  }

  private fun getPagerFragment(pagerCurrent: WallWizardScreen): Fragment {
    // As a when expression over the enum it must cover every WallWizardScreen value, so a new
    // screen fails to compile until a branch is added here.
    return when (pagerCurrent) {
      WallWizardScreen.LAYOUT      -> WallWizardLayoutFragment.newInstance()
      WallWizardScreen.PRODUCT_SIZE-> WallWizardProductSizeFragment.newInstance()
      WallWizardScreen.ADJUSTABLE  -> WallWizardAdjustableFragment.newInstance()
      WallWizardScreen.ANGLE       -> WallWizardAngleFragment.newInstance()
      WallWizardScreen.HOLD_SET    -> WallWizardHoldSetFragment.newInstance()
      WallWizardScreen.NAME        -> WallWizardNameFragment.newInstance()
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * Previous and next menu options.
   * --------------------------------------------------------------------------------------------*/

  private fun updateMenu() { activity?.invalidateOptionsMenu() }

  /**
   * Both items are looked up by id and passed to non-null parameters, so the inflated menu must
   * contain R.id.previous and R.id.next.
   */
  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)

    val previousMenuItem = menu.findItem(R.id.previous)
    if (viewModel.previousEnabled) {
      enableMenuItem(previousMenuItem)
    } else {
      disableMenuItem(previousMenuItem)
    }
    val nextMenuItem = menu.findItem(R.id.next)
    if (viewModel.nextEnabled) {
      enableMenuItem(nextMenuItem)
    } else {
      disableMenuItem(nextMenuItem)
    }
  }

  private fun enableMenuItem(menuItem: MenuItem) {
    menuItem.isEnabled = true
  }

  private fun disableMenuItem(menuItem: MenuItem) {
    menuItem.isEnabled = false
  }

  /**
   * Returning true marks the tap as handled; other ids go to the default handling.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    return when (id) {
      R.id.previous -> {
        viewModel.previous()
        true
      }
      R.id.next -> {
        viewModel.next()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /* ----------------------------------------------------------------------------------------------
   * Alerts
   * --------------------------------------------------------------------------------------------*/

  private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {

    // Note: unexpectedErrorMessage is a nullable parameter!

    val message = unexpectedErrorMessage ?: return
    // A null message, such as the one left after the OK button clears it, shows no dialog.
    val main = activity ?: return

    val builder = AlertDialog.Builder(main)
    val dialog: AlertDialog = builder.create()
    dialog.setTitle("Alert")
    dialog.setMessage(message)
    // Tapping OK clears the message in the view model, which stops the same message from being
    // presented again.
    dialog.setButton(
      AlertDialog.BUTTON_POSITIVE, "OK"
    ) { _: DialogInterface, _: Int -> viewModel.clearUnexpectedErrorMessage() }
    dialog.show()
  }
}
