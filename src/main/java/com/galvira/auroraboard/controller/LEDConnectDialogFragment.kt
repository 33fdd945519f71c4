/*
 * Shows a dialog that lists LED kits found by a Bluetooth scan and connects to the one the user
 * taps, or to one that auto-connects. The caller builds it with newInstance, which stores a
 * WallMatchBits in the arguments, and a lazily created LEDConnectViewModel is built from that
 * value. onCreateDialog subscribes to the view model's list version and state LiveData and builds
 * the list. onStart then starts scanning, either at once or after the location permission is
 * granted. List changes refresh every row and may trigger auto-connect, while state changes
 * refresh the header row and end the dialog on CONNECTED, SCAN_FAILED or CONNECT_FAILED.
 */
package com.galvira.auroraboard.controller

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.service.AllServices

/**
 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
 * with any other code are only logged.
 */
private const val REQUEST_ACCESS_FINE_LOCATION = 1
/**
 * View type for device rows; position 0 uses HOLDER_HEADER instead.
 */
private const val HOLDER_DISCOVERED_DEVICE = 2

class LEDConnectDialogFragment() : DialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private var linearLayoutManager: LinearLayoutManager? = null
    private lateinit var adaptor: LEDConnectAdaptor

    /**
     * Built on first access, which is the observe calls in onCreateDialog. The non-null cast fails
     * if the arguments lack "wallMatchBits", so the fragment must come from newInstance.
     * ViewModelProvider scopes the instance to this fragment, so a recreated fragment gets the
     * same view model back.
     */
    private val viewModel: LEDConnectViewModel by lazy {
        val wallMatchBits = arguments?.getSerializable("wallMatchBits") as WallMatchBits
        val viewModelFactory = LEDConnectViewModel.Factory(wallMatchBits)
        ViewModelProvider(this, viewModelFactory).get(LEDConnectViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /* When the item list version changes, onLEDConnectItemListVersionChanged is called. */
        viewModel.ledWallListVersion.observe(this, object : Observer<Int> {
            override fun onChanged(ledWallListVersion: Int) {
                onLEDConnectItemListVersionChanged()
            }
        })

        /* When the connect state changes, onLEDConnectStateChanged is called. */
        viewModel.state.observe(this, object : Observer<LEDConnectViewModel.State> {
            override fun onChanged(ledConnectState: LEDConnectViewModel.State) {
                onLEDConnectStateChanged(ledConnectState)
            }
        })

        /* Create the view for this interface (or as much as we can create without an activity context). */
        @SuppressLint("InflateParams")
        val view: View = LayoutInflater.from(context).inflate(R.layout.recycler_view, null)
        val layoutManager = LinearLayoutManager(activity)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // The list grows as kits are found, so the RecyclerView is not told its size is fixed.
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = layoutManager

        // Disable change animations.
        val recyclerViewItemAnimator = recyclerView.itemAnimator
        if (recyclerViewItemAnimator != null)
            // With a zero change duration, the notifyItemChanged(0) call on each state change
            // redraws the header at once instead of cross-fading it.
            recyclerViewItemAnimator.changeDuration = 0

        val adaptor = LEDConnectAdaptor()
        recyclerView.adapter = adaptor

        // The observer callbacks use adaptor. LiveData only delivers to an owner that is at least
        // started, which happens after onCreateDialog returns, so the lateinit field is set before
        // any callback reads it.
        this.linearLayoutManager = layoutManager
        this.recyclerView = recyclerView
        this.adaptor = adaptor

        var activity = activity

        /* Without an activity, fall back to the default dialog. */
        if (activity == null) {

            // This fallback dialog has none of the list view built above.
            val localDialog = super.onCreateDialog(savedInstanceState)

            return localDialog
        }

        /* This creates a dialog. It gets created first but not returned until the end. */
        val dialog = AlertDialog.Builder(activity as Context).create()
        dialog.setTitle(R.string.activity_led_connect)
        dialog.setView(view)
        // The button's listener calls viewModel.shutdown() to stop scanning or connecting, and
        // AlertDialog then dismisses the dialog by default. The dismiss does not go through
        // onCancel, so this listener is what stops the view model on that path.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, resources.getText(R.string.Cancel),
            { dialog, which -> viewModel.shutdown() })

        return dialog
    }

    override fun onStart() {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> BEGIN")
        super.onStart()

        // A runtime fine-location check runs only for SDK levels from M up to but not including S,
        // so 23 through 30. Devices outside that range start scanning directly.
        if ((Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> This device has Android SDK " + Build.VERSION.SDK_INT + " which is in [Marshmallow " + Build.VERSION_CODES.M + ", Snow Cone " + Build.VERSION_CODES.S + "). Discovering Bluetooth peripherals requires ACCESS_FINE_LOCATION permission.")

            val context = activity

            if (context == null) {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> Could not find activity context to check for ACCESS_FINE_LOCATION permission.")
            }

            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> The ACCESS_FINE_LOCATION permission has not be granted. Will request permission with requestCode " + REQUEST_ACCESS_FINE_LOCATION + ".")
                // The fragment's own requestPermissions sends the answer to
                // onRequestPermissionsResult below, and scanning starts there only if the user
                // grants it.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_ACCESS_FINE_LOCATION)
            }
            else {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> The ACCESS_FINE_LOCATION permission has already been granted. Will start scanning.")
                startScanning()
            }
        }
        else {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> This device has Android SDK " + Build.VERSION.SDK_INT + " which is not in [Marshmallow " + Build.VERSION_CODES.M + ", Snow Cone " + Build.VERSION_CODES.S + "). Discovering Bluetooth peripherals does not require ACCESS_FINE_LOCATION permission. Will start scanning.")
            startScanning()
        }

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onStart> END")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> BEGIN. Request code " + requestCode + ".")

        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> The request code did match REQUEST_ACCESS_FINE_LOCATION " + REQUEST_ACCESS_FINE_LOCATION + ".")

            // An empty grantResults means the request was interrupted. That case is treated the
            // same as a denial and closes the dialog.
            if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Permission was granted by the user. Will start scanning.")
                startScanning()
            }
            else {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Either the request was cancelled or permission was denied. Will shutdown and dismiss.")
                shutdownAndDismiss()
            }
        }

        else {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Unrecognized request code " + requestCode + ".")
        }

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> END")
    }

    private fun startScanning() {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><startScanning> BEGIN")

        // The property is copied into a local so the null check smart-casts it.
        val context = context

        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><startScanning> END. Bailing out. Could not get context.")
            return
        }

        viewModel.startScanning(context)

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><startScanning> END")
    }

    private fun onLEDConnectItemListVersionChanged() {
        // A new list version only signals that items changed, not which ones, so every row is
        // rebound.
        this.adaptor.notifyDataSetChanged()

        // Only the newest item is considered. With 3 items, index 2 is checked. Auto-connect needs
        // all four conditions: no selection yet, a non-null kit, that kit's isAutoConnect flag,
        // and the app-wide setting from AllServices.readIsAutoConnect().
        val sum = viewModel.items.size
        if (sum > 0) {
            val item = viewModel.items[sum - 1]
            val kit = item.kit

            // Auto-connect to the newest item if nothing is selected yet and auto-connect is enabled.
            if ((viewModel.selectedItem == null) && (kit != null) && (kit.isAutoConnect) && (AllServices.readIsAutoConnect())) {
                onLEDConnectItemClicked(item)
            }
        }
    }

    private fun onLEDConnectStateChanged(state: LEDConnectViewModel.State?) {
        // Position 0 is the header, whose bind reads viewModel.state directly, so only that row
        // needs refreshing on every state change.
        this.adaptor.notifyItemChanged(0)

        // CONNECTED ends the dialog and reports success to the target fragment. The two failure
        // states each show an alert whose OK button shuts down and dismisses. If no activity is
        // available, the alert is skipped and this dialog stays open.
        if (state == LEDConnectViewModel.State.CONNECTED) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Connecting succeeded! The whole job of this interface is over. Time to put this interface away.")
            shutdownAndSendResultAndDismiss()
        }

        else if (state == LEDConnectViewModel.State.SCAN_FAILED) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Scanning failed. Inform the user and then put this interface away.")

            val context = activity

            if (context == null) {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Could not get activity context. Cannot inform the user.")
                return
            }

            // This is a separate alert shown on top of the connect dialog, which is only dismissed
            // when the alert's OK is pressed.
            val alertDialog = AlertDialog.Builder(context).create()
            alertDialog.setTitle("Scanning Failed")
            alertDialog.setMessage("Android failed to scan for LED kits. Try again.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", { dialogInterface: DialogInterface, i: Int -> shutdownAndDismiss() })

            alertDialog.show()
        }

        else if (state == LEDConnectViewModel.State.CONNECT_FAILED) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Connecting failed. Inform the user and then put this interface away.")

            val context = activity

            if (context == null) {
                Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Could not get activity context. Cannot inform the user.")
                return
            }

            val alertDialog = AlertDialog.Builder(context).create()
            alertDialog.setTitle("Connection Failed")
            alertDialog.setMessage("Android failed to connect with LED kit. Try again.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", { dialogInterface: DialogInterface, i: Int -> shutdownAndDismiss() })

            alertDialog.show()
        }
    }

    private fun onLEDConnectItemClicked(item: LEDConnectItem) {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectItemClicked> BEGIN")
        // This runs both from a tapped row and from the auto-connect path. requireContext throws
        // if the fragment is detached. The full rebind afterwards lets each device row recheck the
        // selection and turn its click listener off.
        viewModel.onLEDConnectItemClicked(item, requireContext())
        adaptor.notifyDataSetChanged()
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onLEDConnectItemClicked> END")
    }

    /**
     * Back press or a touch outside the dialog cancels it, and the view model is shut down so
     * scanning or connecting stops.
     */
    override fun onCancel(dialog: DialogInterface) {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onCancel> BEGIN")
        super.onCancel(dialog)

        viewModel.shutdown()

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><onCancel> END")
    }

    /**
     * The view model is shut down before the result is sent. The result is RESULT_OK with an empty
     * Intent, sent to the target fragment with the request code the caller registered. The dialog
     * is dismissed whether or not a target exists.
     */
    private fun shutdownAndSendResultAndDismiss() {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> BEGIN")

        viewModel.shutdown()

        val targetFragment = getTargetFragment()

        if (targetFragment == null) {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> No target fragment.")
        }

        else {
            Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> Sending result to target fragment.")

            val intent = Intent()
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }

        dismiss()

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> END")
    }

    private fun shutdownAndDismiss() {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndDismiss> BEGIN")

        viewModel.shutdown()
        dismiss()

        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectDialogFragment><shutdownAndDismiss> END")
    }

    private inner class LEDConnectAdaptor: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // There is one header row plus one row per item, so with zero items the header still
            // shows the scanning status.
            return 1 + viewModel.items.size
        }
        override fun getItemViewType(position: Int): Int {
            if (position == 0) return HOLDER_HEADER
            return HOLDER_DISCOVERED_DEVICE
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            val viewHolder: RecyclerView.ViewHolder

            val layoutInflater = LayoutInflater.from(viewGroup.context)

            if (viewType == HOLDER_HEADER) {
                view = layoutInflater.inflate(R.layout.list_led_connect_header, viewGroup, false)
                viewHolder = HeaderViewHolder(view)
            }
            else if (viewType == HOLDER_DISCOVERED_DEVICE) {
                view = layoutInflater.inflate(R.layout.list_item, viewGroup, false)
                viewHolder = LEDWallViewHolder(view)
            }
            else {
                // Only the two view types from getItemViewType are expected, so any other value
                // throws.
                throw RuntimeException("LEDConnectDialogFragment: LEDConnectAdaptor: onCreateViewHolder: Unknown view type " + viewType + ".")
            }

            return viewHolder
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind()
            }

            else if (holder is LEDWallViewHolder) {
                // Subtracting one skips the header. Position 1 maps to items[0].
                val item = viewModel.items[position - 1]
                holder.bind(item)
            }

            else {
                throw RuntimeException("LEDConnectDialogFragment: LEDConnectAdaptor: onBindViewHolder: Unknown holder type.")
            }
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val progressIndicator: ProgressBar = view.findViewById(R.id.progressIndicator)
        private val progressStatus: TextView = view.findViewById(R.id.progressStatus)
        /**
         * Exactly one of the two scanning messages is visible, chosen by whether the SDK is below
         * S. This matches the split that onStart uses for the permission check.
         */
        init {
            val isAndroidLessThan12 = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

            view.findViewById<TextView>(R.id.ble_android_11_scanning_message).visibility = if (isAndroidLessThan12)
                View.VISIBLE
            else
                View.GONE

            view.findViewById<TextView>(R.id.ble_android_12_scanning_message).visibility = if (isAndroidLessThan12)
                View.GONE
            else
                View.VISIBLE
        }
        fun bind() {
            val state = viewModel.state.value
            // The spinner shows for INITIAL, SCANNING and CONNECTING, and also while state is
            // still null. It hides once a terminal state is reached. In the text below, the else
            // branch covers the null case and shows "Error".
            progressIndicator.visibility =
                if ((state != LEDConnectViewModel.State.CONNECTED) && (state != LEDConnectViewModel.State.SCAN_FAILED) && (state != LEDConnectViewModel.State.CONNECT_FAILED)) View.VISIBLE
                else View.GONE
            progressStatus.text = when (state) {
                LEDConnectViewModel.State.INITIAL -> "Starting"
                LEDConnectViewModel.State.SCANNING -> "Scanning"
                LEDConnectViewModel.State.SCAN_FAILED -> "Scan Failed"
                LEDConnectViewModel.State.CONNECTING -> "Connecting"
                LEDConnectViewModel.State.CONNECTED -> "Connected"
                LEDConnectViewModel.State.CONNECT_FAILED -> "Connect Failed"
                else -> "Error"
            }
        }
    }

    private inner class LEDWallViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private var item: LEDConnectItem? = null
        private val label = view.findViewById<TextView>(R.id.label)

        /**
         * A row is highlighted when its uuid equals the selected item's uuid. Rows accept taps
         * only while nothing is selected, so a second kit cannot be picked once a connection
         * attempt has begun.
         */
        fun bind(item: LEDConnectItem) {
            this.item = item
            label.text = item.name
            itemView.isSelected = item.uuid == viewModel.selectedItem?.uuid

            if (viewModel.selectedItem == null) {
                itemView.setOnClickListener(this)
                itemView.isClickable = true
            }
            else {
                itemView.setOnClickListener(null)
                itemView.isClickable = false
            }
        }

        /**
         * item stays null until bind runs, and a tap before that is ignored.
         */
        override fun onClick(v: View?) {
            val item_ = item
            if (item_ != null) onLEDConnectItemClicked(item_)
        }
    }

    companion object {
        /**
         * The WallMatchBits value is stored under the key that the viewModel initializer reads.
         * Because it goes into the arguments Bundle rather than a constructor, it is restored when
         * the framework recreates the fragment with the no-argument constructor.
         */
        fun newInstance(wallMatchBits: WallMatchBits):LEDConnectDialogFragment{
            val dialog = LEDConnectDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("wallMatchBits", wallMatchBits)
            dialog.arguments =bundle
            return dialog
        }
    }
}
