// Stand-in for Google Places' AutocompleteSupportFragment (the library cannot be had in this build):
// an empty fragment that keeps its place fields and hands a selected place (selectPlace) or an error
// (fail) to its listener.
package com.google.android.libraries.places.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

open class AutocompleteSupportFragment : Fragment() {
    var placeFields: List<Place.Field> = listOf()
        private set
    private var listener: PlaceSelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return FrameLayout(inflater.context)
    }

    fun setPlaceFields(placeFields: List<Place.Field>): AutocompleteSupportFragment {
        this.placeFields = placeFields
        return this
    }

    fun setOnPlaceSelectedListener(listener: PlaceSelectionListener): AutocompleteSupportFragment {
        this.listener = listener
        return this
    }

    fun selectPlace(place: Place) {
        listener?.onPlaceSelected(place)
    }

    fun fail(status: Status) {
        listener?.onError(status)
    }
}
