// Stand-in for Google Maps' GoogleMap (play-services-maps cannot run in this build): it draws nothing,
// keeps its markers and camera, and reports a marker tap (clickMarker) to its marker click listener.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    private var onMarkerClickListener: OnMarkerClickListener? = null

    val markers: MutableList<Marker> = mutableListOf()

    var cameraTarget: LatLng? = null
        private set
    var cameraZoom: Float? = null
        private set

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val position = options.position ?: return null
        val marker = Marker(position, options.icon)
        markers.add(marker)
        return marker
    }

    fun clear() {
        markers.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom
    }

    /** A tap on the marker: returns the listener's answer, false without a listener. */
    fun clickMarker(marker: Marker): Boolean = onMarkerClickListener?.onMarkerClick(marker) ?: false
}
