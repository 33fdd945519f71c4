/*
 * Base activity that hosts one fragment in fragment_container; subclasses choose it through
 * createFragment.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

abstract class SingleFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        // After recreation the fragment manager has already restored the fragment into the
        // container, so adding another here would stack a duplicate.
        if (fragment == null) {
            val fragment = createFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    val fragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    protected abstract fun createFragment(): Fragment
}
