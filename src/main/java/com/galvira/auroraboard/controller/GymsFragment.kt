/*
 * Shows gym pins on a Google map, moves the camera to a place the user searches for, and opens a
 * user's profile when a pin is tapped. The map arrives later through onMapReady. Loading therefore
 * starts there, or in onResume once a map exists, and only from the INITIAL or FAILED state of
 * GymsViewModel. The view model's state LiveData drives update, which redraws pins on LOADED and
 * shows a retry dialog on FAILED. Tapping a pin records it through AllServices so Home2Activity
 * can reopen that profile later, and onResume clears that record each time the map is shown again.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.GymPin
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

class GymsFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, PlaceSelectionListener {

    private var map: GoogleMap? = null
    /**
     * Scoped to this fragment, so the pins and load state survive configuration changes and are
     * shared by every callback below.
     */
    private val viewModel: GymsViewModel by lazy { ViewModelProvider(this, GymsViewModel.Factory()).get(GymsViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<GymsFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // The fragment itself, not its view, owns this observer, so it is registered once per
        // fragment instance. A state change that arrives before the map exists still reaches
        // update, where displayPins does nothing without a map.
        viewModel.state.observe(this, Observer { update() })

        // The autocomplete fragment set up in onCreateView needs Places to be initialized, and the
        // check stops a recreated fragment from initializing it again.
        if (!Places.isInitialized()) {
            Log.d("<AuroraBoard>", "<GymsFragment><onCreate> Initializing Places.")
            Places.initialize(requireContext().applicationContext, getString(R.string.google_maps_api_key))
        }
        Log.d("<AuroraBoard>", "<GymsFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("<AuroraBoard>", "<GymsFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_gyms, container, false)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val autocompleteSupportFragment = childFragmentManager.findFragmentById(R.id.search) as AutocompleteSupportFragment
        // Only coordinates are requested, because onPlaceSelected uses nothing but latLng.
        autocompleteSupportFragment.setPlaceFields(listOf(Place.Field.LAT_LNG))
        autocompleteSupportFragment.setOnPlaceSelectedListener(this)

        Log.d("<AuroraBoard>", "<GymsFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<GymsFragment><onResume> BEGIN")
        super.onResume()

        AllServices.clearLastViewedPin()

        // Until onMapReady has been called there is no map to load pins into.
        val map = map
        if (map != null) {
            // Restarts a load that never began or that failed; a LOADING or LOADED state is left
            // alone.
            if (viewModel.state.value == GymsViewModel.State.INITIAL || viewModel.state.value == GymsViewModel.State.FAILED) {
                viewModel.load()
            }
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onResume> END")
    }

    override fun onMapReady(map: GoogleMap) {
        Log.d("<AuroraBoard>", "<GymsFragment><onMapReady> BEGIN")
        this.map = map
        map.setOnMarkerClickListener(this)

        // The first delivery of the map either starts the load or, when the view model already
        // holds pins, draws them at once, because no new state change will call update for data
        // that is already loaded.
        if (viewModel.state.value == GymsViewModel.State.INITIAL || viewModel.state.value == GymsViewModel.State.FAILED) {
            viewModel.load()
        } else if (viewModel.state.value == GymsViewModel.State.LOADED) {
            displayPins()
        }

        if (viewModel.firstAppearance) {
            viewModel.firstAppearance = false
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onMapReady> END")
    }

    private fun repositionMap(latLng: LatLng) {
        // Every search result is shown at zoom level 8.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f))
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<GymsFragment><update> BEGIN State is ${viewModel.state.value}")

        when (viewModel.state.value) {
            GymsViewModel.State.LOADED -> displayPins()
            else -> {}
        }

        when (viewModel.state.value) {
            GymsViewModel.State.FAILED -> showErrorDialog()
            else -> {}
        }

        Log.d("<AuroraBoard>", "<GymsFragment><update> END")
    }

    fun displayPins() {
        Log.d("<AuroraBoard>", "<GymsFragment><displayPins> BEGIN")

        val map = map
        if (map != null) {
            // Clearing first stops repeated calls, from onMapReady and from update, from stacking
            // duplicate markers.
            map.clear()
            for (pin in viewModel.pins) {
                if (pin is GymPin) {
                    val markerOptions = MarkerOptions()
                    val latLng = LatLng(pin.latitude, pin.longitude)
                    markerOptions.position(latLng)
                    markerOptions.icon(requireContext().bitmapDescriptorFromVector(R.drawable.ic_gym_pin, 125))
                    val marker = map.addMarker(markerOptions)

                    marker?.let {
                        // The tag carries the pin so that onMarkerClick can recover its id and
                        // username.
                        marker.tag = pin
                    }
                }
            }
        }

        Log.d("<AuroraBoard>", "<GymsFragment><displayPins> END")
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        Log.d("<AuroraBoard>", "<GymsFragment><onMarkerClick> BEGIN")

        // A marker without a GymPin tag opens nothing, but the click is still consumed.
        val gymPin  = marker.tag as? GymPin
        gymPin?.let {
            AllServices.saveLastViewedPin(gymPin)

            val profile = Profile(it.id, it.username)
            val args = ProfileFragmentArgs(profile).toBundle()
            findNavController().navigate(R.id.boards_user_action, args)
        }

        Log.d("<AuroraBoard>", "<GymsFragment><onMarkerClick> END true")
        // Returning true consumes the click, so the map's default info window and camera move do
        // not happen.
        return true
    }

    override fun onPlaceSelected(place: Place) {
        place.latLng?.let { latLng ->
            Log.i("<AuroraBoard>", "<GymsFragment><onPlaceSelected> latitude: ${latLng.latitude}, longitude: ${latLng.longitude}")
            repositionMap(latLng)
        }
    }

    /**
     * Autocomplete errors reuse the network-error dialog, and its Try Again button reloads the
     * pins rather than the search.
     */
    override fun onError(status: Status) {
        Log.i("<AuroraBoard>", "<GymsFragment><onError>ERROR status: ${status.statusCode}")
        showErrorDialog()
    }

    private fun showErrorDialog() {
        AlertDialog.Builder(requireContext()).apply {
            setTitle("Something Went Wrong")
            setMessage("Please check your internet connection and try again.")
            setNeutralButton(getString(R.string.Cancel)) { _: DialogInterface, _: Int -> }
            // Cancel only dismisses the dialog. Try Again calls load, which returns at once if a
            // load is already running.
            setPositiveButton(getString(R.string.Try_Again)) { _: DialogInterface, _: Int -> viewModel.load() }
        }.create().apply {
            show()
        }
    }
}

/**
 * Draws the vector drawable into a bitmap size pixels wide (the height keeps its proportions) for
 * use as a map marker icon. Null when the drawable cannot be loaded.
 */
internal fun android.content.Context.bitmapDescriptorFromVector(@androidx.annotation.DrawableRes id: Int, size: Int): com.google.android.gms.maps.model.BitmapDescriptor? {
    val drawable = androidx.core.content.ContextCompat.getDrawable(this, id) ?: return null
    // The height follows the intrinsic aspect ratio using integer division: a 24x32 drawable at
    // size 125 gives 125*32/24 = 166. A drawable with no positive intrinsic size is drawn square.
    val height = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) size * drawable.intrinsicHeight / drawable.intrinsicWidth else size
    // A drawable's bounds start out empty, so without this nothing would be drawn into the bitmap.
    drawable.setBounds(0, 0, size, height)
    val bitmap = android.graphics.Bitmap.createBitmap(size, height, android.graphics.Bitmap.Config.ARGB_8888)
    drawable.draw(android.graphics.Canvas(bitmap))
    return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)
}
