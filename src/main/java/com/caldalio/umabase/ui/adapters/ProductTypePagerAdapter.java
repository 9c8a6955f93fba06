/*
 * Feeds a pager with one page fragment per product type, each built by
 * ProductTypePageFragment.create from the array given at construction. It uses the support
 * FragmentStatePagerAdapter, so pages out of view can be destroyed and later rebuilt from saved
 * state.
 */
package com.caldalio.umabase.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.caldalio.umabase.model.booking.ProductType;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.fragments.ProductTypePageFragment;

public class ProductTypePagerAdapter extends FragmentStatePagerAdapter {

	private final TakseeUIController tuiController;
	private final ProductType[] productTypes;

	public ProductTypePagerAdapter(TakseeUIController tuiController, ProductType[] productTypes) {
		super(tuiController.getSupportFragmentManager());
		this.tuiController = tuiController;
		this.productTypes = productTypes;
	}

	@Override
	public int getCount() {
		// The array must not be null, and its length fixes the page count.
		return productTypes.length;
	}

	@Override
	public Fragment getItem(int pos) {
		return ProductTypePageFragment.create(productTypes[pos]);
	}

}
