/*
 * Shows a tab bar over a ViewPager2 with one page per entry of items, each tab titled from its
 * entry's string resource. The selected tab is kept through AllServices as the entry's key: it is
 * read and restored whenever the view is created, and written again on each page selection.
 * Swiping between pages is turned off.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** Boards fragment, holds its tab fragments in a ViewPager2 (not Nav) and remembers the selected tab. */
class BoardsFragment: Fragment() {
    /** View. */
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    /** Items. */
    internal val items by lazy { boardsItems() }

    /** Lifecycle. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_boards, container, false)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.view_pager)
        // Pages change only by tapping tabs or from code, not by swiping.
        viewPager.isUserInputEnabled = false

        viewPager.adapter = object: FragmentStateAdapter(this) {
            override fun getItemCount(): Int = items.size
            override fun createFragment(position: Int): Fragment = items[position].fragment
        }

        // attach must come after the adapter is set, because TabLayoutMediator builds its tabs
        // from the pager's adapter.
        val mediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = requireContext().getString(items[position].titleResourceID)
        }
        mediator.attach()

        val selectedTabKey = AllServices.readBoardsSelectedTabKey()
        // This gives -1 when the stored key matches no entry, and then the first entry's key is
        // stored instead, so items must not be empty here.
        val selectedTabItemPosition = items.indexOfFirst { it.key == selectedTabKey }
        if (selectedTabItemPosition >= 0) { viewPager.setCurrentItem(selectedTabItemPosition, false) }
        else { AllServices.saveBoardsSelectedTabKey(items[0].key) }

        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                AllServices.saveBoardsSelectedTabKey(items[position].key)
                super.onPageSelected(position)
            }
        })

        return view
    }
}
