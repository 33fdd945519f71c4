package com.galvira.auroraboard.view

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

// A plain vertical list of circuits (or other pickable rows). The owner supplies the layout
// manager and the adapter.
class CircuitPickerView(context: Context) : RecyclerView(context)
