/*
 * Lists a payment profile's payment methods, each row showing a name, a description, a radio
 * button marking the default method, and a tinted icon. The adapter acts as the download callback
 * for the shared remote files cache. A row whose icon is missing starts a download with this
 * adapter as listener. When the download succeeds, notifyDataSetChanged is posted to the UI thread
 * so the rows bind again and read the cached image.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.ProfilePaymentMethod;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.StdEditPaymentProfileScene;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.ValidationUtils;

public class ProfilePaymentMethodAdapter extends ArrayAdapter<ProfilePaymentMethod> implements RemoteFileDownloadedCallback {

	private final TakseeUIController tuiController;
	private final ProfilePaymentMethod[] methods;
	private final int itemLayout;
	private final LayoutInflater inflater;
	private final RemoteFilesCache imagesCache;

	@Override
	public void onFileDownloadedOK(final String filePath) {
		tuiController.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				ProfilePaymentMethodAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public ProfilePaymentMethodAdapter(TakseeUIController tuiController, ProfilePaymentMethod[] items, StdEditPaymentProfileScene ppScene) {
		super(tuiController.getContext(), R.layout.item_profilepaymentmethod, items);
		this.tuiController = tuiController;
		this.methods = items;
		this.itemLayout = R.layout.item_profilepaymentmethod;
		inflater = (LayoutInflater)tuiController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imagesCache = tuiController.getRemoteFilesCache();
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v==null) v = inflater.inflate(itemLayout, parent, false);

		if (v != null){ 		
			final ProfilePaymentMethod entry = getItem(position);
			
			TextView txtTitle = (TextView)v.findViewById(R.id.itemprofilepaymentmethod_txt_title);
			TextView txtSubtitle = (TextView)v.findViewById(R.id.itemprofilepaymentmethod_txt_subtitle);
			ImageView imgIcon = (ImageView)v.findViewById(R.id.itemprofilepaymentmethod_img_icon);
			RadioButton rbSelect = (RadioButton)v.findViewById(R.id.itemprofilepaymentmethod_radio_select);

			txtTitle.setText(entry.getName());
			txtSubtitle.setText(entry.getDescription());
			// The checked state is written on every bind, so a recycled row never keeps the
			// previous method's selection.
			rbSelect.setChecked(entry.isDefault());
			if (ValidationUtils.isNoEmpty(entry.getIconURL())){
				// The cache is asked whether the image is available before the bitmap is read. If
				// it is available but the bitmap comes back null, the icon is just cleared.
				if (imagesCache.isImageAvailable(entry.getIconURL())){
					Bitmap bmp = imagesCache.getCachedBitmapXXHD(entry.getIconURL(), getContext());
					if (bmp != null){
						// The icon is tinted opaque dark grey (ARGB 0xFF333333), the same tint the
						// payment profile list uses.
						imgIcon.setImageDrawable(
								SceneUtils.tintDrawable(
										new BitmapDrawable(getContext().getResources(), bmp), 
										0xFF333333));
					}else{
						imgIcon.setImageDrawable(null);
					}
				}else{
					imgIcon.setImageDrawable(null);
					// The image stays empty until onFileDownloadedOK triggers a rebind.
					imagesCache.downloadFile(entry.getIconURL(), this, getContext());
				}
			}else{
				imgIcon.setImageDrawable(null);
			}
			
			
		} 
		
		return v;
	}

}
