/*
 * Supplies the product-size step of the wall wizard to its pick-one base class. It loads the sizes
 * listed for the view model's chosen product, drops a stored size that is not among them, and maps
 * list indexes to labels, descriptions and the current selection. populateData must run before
 * itemCount, getLabelFor, getDescriptionFor, selectedIndex or onPick, because they all read the
 * lateinit productSizes list. Picking an item writes its id into the shared view model and moves
 * the wizard on.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.service.AllServices

class WallWizardProductSizeFragment : WallWizardPickOneFragment() {

    companion object {
        @Suppress("unused")
        fun newInstance(): Fragment {
            val fragment = WallWizardProductSizeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Filled only by populateData; reading it before then throws because it is lateinit.
     */
    private lateinit var productSizes: List<ProductSize>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Next is enabled only if the view model already holds a size id.
        viewModel.nextEnabled = (viewModel.productSizeId != null)
    }

    override fun populateData() {
        val productId = viewModel.productId
        // The product is chosen at an earlier step, and the sizes cannot be read without it, so
        // the code fails at once instead of showing an empty list.
        if (productId == null) {
            throw NullPointerException("WallWizardProductSizeFragment: populateData: NullPointerException: productId is null.")
        }
        // Each call rebuilds the list, so the index mapping follows the latest sizes for this
        // product.
        productSizes = AllServices.readListedProductSizes(productId)
        // The selected product size does not necessarily correspond
        // to one of the listed product sizes. If not, clear it.
        val productSizeId = viewModel.productSizeId
        if (productSizeId != null) {
            var found = false
            for (productSize in productSizes) {
                if (productSize.id == productSizeId) {
                    found = true
                    break
                }
            }
            if (!found) {
                viewModel.productSizeId = null
            }
        }
    }

    override val introductionText: String get() {
        return getString(R.string.wall_wizard_product_sizes_introduction)
    }

    override val itemCount: Int get() {
        return productSizes.size
    }

    override fun getLabelFor(index: Int): String {
        return productSizes[index].name
    }

    override fun getDescriptionFor(index: Int): String? {
        return productSizes[index].description
    }

    override val selectedIndex: Int? get() {
        // Get the selected product size.
        val productSizeId = viewModel.productSizeId
        if (productSizeId == null) {
            return null
        }
        // Get the index of the product size in the list.
        for (i in 0..productSizes.size-1) {
            if (productSizes[i].id == productSizeId) {
                return i
            }
        }
        // Reached when no size is selected or the stored id matches no listed size, for example id
        // 7 against sizes with ids 3 and 5; populateData clears such an id.
        return null
    }

    override fun onPick(index: Int) {
        // The id is stored before next() so that the following step sees the new size.
        viewModel.productSizeId = productSizes[index].id
        viewModel.next()
    }
}
