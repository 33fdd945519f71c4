/*
 * Shows and edits one signed-in user's settings: auto-connect, the auto-disconnect interval,
 * colour-blind and contrast-blind modes, and sign-out. onCreate takes the user id from the stored
 * session, onCreateView binds the widgets and listeners, and onActivityCreated creates the view
 * model, subscribes to its sign-out, session and error streams, then fills in the widgets. Every
 * switch reports to the one onCheckedChanged callback, which writes auto-connect to the view model
 * and both colour settings straight to AllServices. The interval is picked in a
 * SinglePickerFragment whose result comes back through onActivityResult, where cached option lists
 * are released. When the session becomes null, the user is sent to authentication and the activity
 * stack is closed.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SettingsViewModel
import com.galvira.auroraboard.viewmodel.StdSettingsViewModel

/**
 * Request code set on the picker's target fragment and matched in onActivityResult to recognise
 * the interval result.
 */
internal const val REQUEST_AUTO_DISCONNECT_INTERVAL = 30

class SettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    private var userId: Int? = null
    private lateinit var viewModel: SettingsViewModel
    private lateinit var usernameView: TextView
    private lateinit var autoConnectSlider: SwitchCompat
    private lateinit var autoDisconnectCell: View
    private lateinit var autoDisconnectValue: TextView
    private lateinit var colorBlindSlider: SwitchCompat
    private lateinit var contrastBlindSection: ViewGroup
    private lateinit var contrastBlindSlider: SwitchCompat
    private lateinit var signOutProgress: View
    private lateinit var signOutButton: Button

    /**
     * Keys of option lists placed in ViewModelCache for open pickers; all of them are released on
     * the next activity result, whatever its request code or outcome.
     */
    private val viewModelKeysToClearOnResult = LinkedHashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragment cannot work without a signed-in user, so creation fails here; the id kept
        // is used later by onActivityCreated and updateUsername.
        val session =
            AllServices.readSession() ?: throw NullPointerException("SettingsFragment: onCreate: No session.")
        this.userId = session.userId

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        usernameView = view.findViewById(R.id.username)

        autoConnectSlider = view.findViewById(R.id.auto_connect_value)
        // The fragment is the listener for all three switches, and onCheckedChanged tells them
        // apart by comparing references.
        autoConnectSlider.setOnCheckedChangeListener(this)

        autoDisconnectCell = view.findViewById(R.id.auto_disconnect_list_item)
        autoDisconnectCell.setOnClickListener { onAutoDisconnectClicked() }

        autoDisconnectValue = view.findViewById(R.id.value)

        colorBlindSlider = view.findViewById(R.id.color_blind_value)
        colorBlindSlider.setOnCheckedChangeListener(this)

        contrastBlindSection = view.findViewById(R.id.contrast_blind_section)

        contrastBlindSlider = view.findViewById(R.id.contrast_blind_value)
        contrastBlindSlider.setOnCheckedChangeListener(this)

        signOutProgress = view.findViewById(R.id.sign_out_progress)
        signOutButton = view.findViewById(R.id.sign_out_button)
        signOutButton.setOnClickListener { onSignOutButtonClicked() }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onCreate runs first, so this only fails if the stored session carried no user id; the
        // view model needs it for init.
        val userId = this.userId ?: throw NullPointerException("SettingsFragment: onActivityCreated: userId is null.")

        viewModel = ViewModelProvider(this).get(StdSettingsViewModel::class.java)
        viewModel.init(userId)

        viewModel.observeIsSigningOut(this, object : Observer<Boolean> {
            override fun onChanged(isSigningOut: Boolean) {
                updateIsSigningOut(isSigningOut)
            }
        })

        viewModel.observeSession(this, object : Observer<Session?> {
            override fun onChanged(session: Session?) {
                updateSession(session)
            }
        })

        viewModel.observeUnexpectedErrorMessage(this, object : Observer<String?> {
            override fun onChanged(unexpectedErrorMessage: String?) {
                updateUnexpectedErrorMessage(unexpectedErrorMessage)
            }
        })

        // Setting isChecked here fires onCheckedChanged whenever the value differs from the
        // layout's state, so the same values are written back through the view model and
        // AllServices.
        updateUsername()
        updateAutoConnect(viewModel.isAutoConnect)
        updateAutoDisconnectInterval(viewModel.autoDisconnectInterval)
        updateColorBlind()
    }

    private fun updateUsername() {
        // With no user found, the name field is left empty.
        val user = this.userId?.let { AllServices.readUser(it) }
        val username = user?.username ?: ""
        usernameView.text = username
    }

    private fun updateIsSigningOut(isSigningOut: Boolean?) {
        // Null is treated like false, so the button shows unless signing out is known to be in
        // progress.
        if (isSigningOut == true) {
            signOutButton.visibility = View.GONE
            signOutProgress.visibility = View.VISIBLE
        } else {
            signOutProgress.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        }
    }

    private fun updateAutoConnect(isAutoConnect: Boolean) {
        autoConnectSlider.isChecked = isAutoConnect
    }

    private fun updateAutoDisconnectInterval(autoDisconnectInterval: Int?) {
        // Looks up the display name for the interval; if no entry matches, including a null
        // interval with no null entry, the label reads "Unknown".
        val autoDisconnectIntervalname =
            AllServices.readAutoDisconnectIntervals().firstOrNull { it.interval == autoDisconnectInterval }?.name
        val autoDisconnectIntervalLabel = autoDisconnectIntervalname ?: "Unknown"
        autoDisconnectValue.text = autoDisconnectIntervalLabel
    }

    private fun updateColorBlind() {
        val isColorBlind = AllServices.readColorBlind()
        colorBlindSlider.isChecked = isColorBlind

        // The contrast option is only visible while colour-blind mode is on.
        val visibility = if (isColorBlind) View.VISIBLE else View.GONE
        contrastBlindSection.visibility = visibility

        // The contrast switch is updated even while its section is hidden, so it is correct when
        // it reappears.
        contrastBlindSlider.isChecked = AllServices.readContrastBlind()
    }

    private fun updateSession(session: Session?) {
        Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> BEGIN")
        if (session == null) {
            Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> Session is null")
            // User has been signed out, redirect to sign in page and clear back stack
            startAuthActivity(requireContext())
            // Starting authentication and then finishing every activity in this affinity keeps
            // Back from returning to signed-in screens.
            requireActivity().finishAffinity()
        } else {
            Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> Session is not null")
            // A live session re-enables sign-out.
            signOutButton.isEnabled = true
        }
        Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> END")
    }

    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        // A null message means nothing to show; a detached fragment also skips the dialog.
        val message = unexpectedErrorMessage ?: return
        val context = this.activity ?: return

        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle("Alert")
        dialog.setMessage(message)
        // Pressing OK clears the message in the view model, so it is not held as pending.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ -> viewModel.clearUnexpectedErrorMessage() }
        dialog.show()
    }

    private fun onAutoDisconnectClicked() {
        val options = AllServices.readAutoDisconnectIntervals().map {
            SinglePickerOption(value = it.interval.toString(), name = it.name)
        }
        // The picker gets only the cache key, not the list itself; the key is recorded so
        // onActivityResult can free the entry.
        val optionsViewModelKey = options.let { ViewModelCache.cacheViewModel(it) }
        viewModelKeysToClearOnResult.add(optionsViewModelKey)

        val label = getString(R.string.auto_disconnect_label)
        val fragment = SinglePickerFragment.newInstance(
            title = label,
            optionsUUID = optionsViewModelKey,
            currentValue = viewModel.autoDisconnectInterval.toString(),
            clearButtonText = null
        )
        // Makes the picker's result arrive in this fragment's onActivityResult.
        fragment.setTargetFragment(this, REQUEST_AUTO_DISCONNECT_INTERVAL)
        // If there is no fragment manager, no picker is shown, but the cached key stays until the
        // next result.
        fragmentManager?.let { fragment.show(it, "SinglePickerFragment") }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == autoConnectSlider) {
            viewModel.isAutoConnect = isChecked
        } else if (buttonView == colorBlindSlider) {
            AllServices.saveColorBlind(isChecked)
            // Turning colour-blind off also turns contrast-blind off; updateColorBlind then hides
            // the section and unchecks that switch, which fires this callback again and saves
            // false once more.
            if (!isChecked) {
                AllServices.saveContrastBlind(false)
            }
            updateColorBlind()
        } else if (buttonView == contrastBlindSlider) {
            AllServices.saveContrastBlind(isChecked)
        }
    }

    private fun onSignOutButtonClicked() {
        val context = this.activity ?: return
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(getString(R.string.confirm))
        dialog.setMessage(getString(R.string.confirm_sign_out_description))
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel)) { _, _ -> }
        // Sign-out only starts after confirmation; progress then arrives through
        // observeIsSigningOut and the outcome through the session observer.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sign_out)) { _, _ -> viewModel.signOut() }
        dialog.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Caches are freed before the result is checked, so a cancelled picker also releases its
        // options.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val bundle = data ?: return

        when (requestCode) {
            REQUEST_AUTO_DISCONNECT_INTERVAL -> {
                val autoDisconnectInterval =
                    (bundle.getSerializableExtra("value") as? String)?.takeIf { it != "null" }?.toInt()
                viewModel.autoDisconnectInterval = autoDisconnectInterval
                updateAutoDisconnectInterval(autoDisconnectInterval)
            }
        }
    }

    companion object {
        fun newInstance(): Fragment {
            val fragment = SettingsFragment()
            // An empty arguments bundle; nothing in this fragment reads from it.
            fragment.arguments = Bundle()

            return fragment
        }
    }

}
