/*
 * Lists payment profiles with name, subtitle, tinted icon and an edit button that passes the
 * profile to the scene. The adapter is its own download callback. When a row's icon is not yet in
 * the shared cache, getView clears the image and starts a download with this adapter as listener.
 * When the download succeeds, onFileDownloadedOK posts notifyDataSetChanged to the UI thread, and
 * the rebind finds the cached image.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.user.PaymentProfile;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.StdPaymentProfilesScene;
import com.caldalio.umabase.ui.util.SceneUtils;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.ValidationUtils;

public class PaymentProfileListAdapter extends ArrayAdapter<PaymentProfile> implements RemoteFileDownloadedCallback {

	private final TakseeUIController tuiController;
	private final StdPaymentProfilesScene ppScene;
	private final int itemLayout;
	private final LayoutInflater inflater;
	/**
	 * The cache comes from the UI controller, so icons already fetched elsewhere through it can be
	 * shown at once.
	 */
	private final RemoteFilesCache imagesCache;

	@Override
	public void onFileDownloadedOK(final String filePath) {
		tuiController.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				PaymentProfileListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public PaymentProfileListAdapter(TakseeUIController tuiController, PaymentProfile[] items, StdPaymentProfilesScene ppScene) {
		super(tuiController.getContext(), R.layout.item_paymentprofile, items);
		this.tuiController = tuiController;
		this.ppScene = ppScene;
		this.itemLayout = R.layout.item_paymentprofile;
		inflater = (LayoutInflater)tuiController.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imagesCache = tuiController.getRemoteFilesCache();
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v==null) v = inflater.inflate(itemLayout, parent, false);

		if (v != null){ 		
			final PaymentProfile entry = getItem(position);
			
			TextView txtTitle = (TextView)v.findViewById(R.id.itempaymentprofile_txt_title);
			TextView txtSubtitle = (TextView)v.findViewById(R.id.itempaymentprofile_txt_subtitle);
			ImageView imgIcon = (ImageView)v.findViewById(R.id.itempaymentprofile_img_icon);
			Button btnEdit = (Button)v.findViewById(R.id.itempaymentprofile_btn_edit);

			txtTitle.setText(entry.getName());
			txtSubtitle.setText(entry.getSubtitle());
			// A profile that is not complete shows its subtitle in the red booking colour instead
			// of the mid text colour.
			if (entry.isComplete()){
				txtSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_mid));
			}else{
				txtSubtitle.setTextColor(getContext().getResources().getColor(R.color.booking_red));
			}
			if (ValidationUtils.isNoEmpty(entry.getIconURL())){
				// If the cache reports the image as available but returns no bitmap, the icon is
				// just cleared and no new download starts.
				if (imagesCache.isImageAvailable(entry.getIconURL())){
					Bitmap bmp = imagesCache.getCachedBitmapXXHD(entry.getIconURL(), getContext());
					if (bmp != null){
						// The bitmap is wrapped in a drawable and tinted opaque dark grey (ARGB
						// 0xFF333333).
						imgIcon.setImageDrawable(
								SceneUtils.tintDrawable(
										new BitmapDrawable(getContext().getResources(), bmp), 
										0xFF333333));
					}else{
						imgIcon.setImageDrawable(null);
					}
				}else{
					imgIcon.setImageDrawable(null);
					// The download reports back to onFileDownloadedOK above. Until then the row
					// shows no icon.
					imagesCache.downloadFile(entry.getIconURL(), this, getContext());
				}
			}else{
				imgIcon.setImageDrawable(null);
			}
			
			if (entry.isEditable()){
				btnEdit.setVisibility(View.VISIBLE);
				// Set again on every bind so a recycled row edits the profile it now shows.
				btnEdit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ppScene._editPaymentProfile(entry);
					}
				});
			}else{
				// GONE removes the button's space entirely for profiles that cannot be edited.
				btnEdit.setVisibility(View.GONE);
			}
			
		} 
		
		return v;
	}

}
