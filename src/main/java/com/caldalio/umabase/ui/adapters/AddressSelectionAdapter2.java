/*
 * Binds geocoder entries to rows of a second row layout that has no section headers. The divider
 * is shown under every row except the last. Each row gets a title, a description, a type icon and
 * a favorite button whose image is "remove" for favorites (type 1) and "add" for every other type.
 * Clicking that button asks the scene to switch the entry's favorite status and passes the current
 * staticList flag. Icons for types 6 and 7 come from the controller's RemoteFilesCache. A missing
 * one is downloaded with this adapter as the callback, and the list is refreshed on the UI thread
 * once it arrives.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene2;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class AddressSelectionAdapter2 extends BaseAdapter implements RemoteFileDownloadedCallback {
	private Context context;
	private LayoutInflater inflater;
	private TakseeUIController tuiController;
	private StdAddressSelectorScene2 addressSelScene;
	private GeoCoderResultEntry[] items;
	private RemoteFilesCache imagesCache;
	/**
	 * Not used for rendering; it is only passed to the scene when the favorite button is clicked.
	 */
	private boolean staticList;
	private final boolean googlePlacesEnabled;
	
	public AddressSelectionAdapter2(Context ctx, GeoCoderResultEntry[] items, TakseeUIController tuiController, StdAddressSelectorScene2 addressSelScene, boolean staticList) {
		super();
		this.context=ctx;
		this.items=items;
		this.tuiController=tuiController;
		this.addressSelScene=addressSelScene;
		this.inflater= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imagesCache=tuiController.getRemoteFilesCache();
		this.staticList=staticList;
		this.googlePlacesEnabled=!StringUtils.isEmpty(ctx.getString(R.string.custom_googleplaces_encoded_apikey));
	}
	
	@Override
	public int getCount() {
		// A null array yields zero rows, so setList(null) empties the list.
		return (items==null?0:items.length);
	}

	@Override
	public GeoCoderResultEntry getItem(int position) {
		// No bounds check; positions must lie in 0..getCount()-1.
		return items[position];
	}

	public void setList(GeoCoderResultEntry[] items) {
		this.items=items;
		super.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each type branch below sets the title, description, favorite image
		// and icon afresh.
		View view = convertView;
		if(view==null)
			view=inflater.inflate(R.layout.item_addressselectionentry2,parent, false);
		if(view!=null){
			GeoCoderResultEntry ae = getItem(position);
			TextView itemTitle = (TextView)view.findViewById(R.id.addressselitem_txt_title);
			TextView itemDesc = (TextView)view.findViewById(R.id.addressselitem_txt_desc);
			ImageView fav = (ImageView)view.findViewById(R.id.addressselitem_img_fav);
			ImageView icon = (ImageView)view.findViewById(R.id.addressselitem_img_icon);
			View separatorView = (View)view.findViewById(R.id.addressselitem_v_separator);
			
			// Separator
			if(position<getCount()-1){
				separatorView.setVisibility(View.VISIBLE);
			}
			else{
				separatorView.setVisibility(View.GONE);
			}
			
			// Fav click
			fav.setOnClickListener(new OnFavClickListener(ae));
			
			switch(ae.getType()){
			case 0: // my location
				itemTitle.setText(R.string.addressselection_header_mylocation);
				itemDesc.setText(ae.getTitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				icon.setImageResource(R.drawable.ic_userlocation3);
				break;
			case 1: // favorite
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				// Only favorites show the remove image; the click path is the same for all types,
				// and the scene decides what switching means.
				fav.setImageResource(R.drawable.ic_addresssel_delfav);
				icon.setImageResource(R.drawable.ic_favs2);
				break;
			case 2: // from contact address
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				icon.setImageResource(R.drawable.ic_editprofile);
				break;
			case 3: // system POI
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				_setIconUsingEntryFlags(icon, ae, R.drawable.ic_helppois2);
				break;
			case 4: // FSQ POI
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				_setIconUsingEntryFlags(icon, ae, R.drawable.ic_helppois2);
				break;
			case 5: // recently used
				// The title is a fixed label, and the entry's own title is not shown for recently
				// used rows.
				itemTitle.setText(R.string.addressselection_header_recentlyused);
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				icon.setImageResource(R.drawable.ic_history);
				break;
			case 6:
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				// A cached icon is shown at once. Otherwise the image is cleared and a download is
				// requested, and onFileDownloadedOK's refresh lets the next bind find it. With no
				// cache or URL, the icon is chosen from the entry's flags.
				if(imagesCache!=null && ae.getIconURL()!=null){
					if(imagesCache.isImageAvailable(ae.getIconURL())){
						icon.setImageBitmap(imagesCache.getCachedBitmap(ae.getIconURL(), context));
					}
					else{
						icon.setImageDrawable(null);
						imagesCache.downloadFile(ae.getIconURL(), this, context);
					}
				}
				else{
					_setIconUsingEntryFlags(icon, ae, R.drawable.ic_search2);
				}
				break;
			case 7: // search result
				// When the subtitle is empty, the title moves into the description line and the
				// title line is blanked. An entry with title T and an empty subtitle shows "" over
				// T.
				if(ValidationUtils.isNoEmpty(ae.getSubtitle())){
					itemTitle.setText(ae.getTitle());
					itemDesc.setText(StringUtils.noNull(ae.getSubtitle()));
				}
				else{
					itemTitle.setText("");
					itemDesc.setText(ae.getTitle());
				}
				fav.setImageResource(R.drawable.ic_addresssel_addfav);

				if(imagesCache!=null && ae.getIconURL()!=null){
					if(imagesCache.isImageAvailable(ae.getIconURL())){
						icon.setImageBitmap(imagesCache.getCachedBitmap(ae.getIconURL(), context));
					}
					else{
						icon.setImageDrawable(null);
						imagesCache.downloadFile(ae.getIconURL(), this, context);
					}
				}
				else{
					_setIconUsingEntryFlags(icon, ae, R.drawable.ic_search2);
				}
				break;
			default:
				itemTitle.setText(ae.getTitle());
				itemDesc.setText(ae.getSubtitle());
				fav.setImageResource(R.drawable.ic_addresssel_addfav);
				// Cleared so a recycled row shows no leftover icon for unknown types.
				icon.setImageDrawable(null);
				break;
			}
		}
		return view;
	}
	
	/**
	 * Priority is airport, train, subway, bus, then establishment. Establishment uses the same
	 * drawable as the POI default passed by types 3 and 4.
	 */
	private void _setIconUsingEntryFlags(ImageView view, GeoCoderResultEntry ae, int defResId){
		if(ae.isAirport())
			view.setImageResource(R.drawable.ic_airport2);
		else if(ae.isTrainStation())
			view.setImageResource(R.drawable.ic_train2);
		else if(ae.isSubwayStation())
			view.setImageResource(R.drawable.ic_subway2);
		else if(ae.isBusStation())
			view.setImageResource(R.drawable.ic_bus2);
		else if(ae.isEstablishment())
			view.setImageResource(R.drawable.ic_helppois2);
		else
			view.setImageResource(defResId);
		
	}
	
	public class OnFavClickListener implements View.OnClickListener{
		private GeoCoderResultEntry entry;
		public OnFavClickListener(GeoCoderResultEntry entry) {
			this.entry=entry;
		}
		
		@Override
		public void onClick(View v) {
			addressSelScene._switchFavStatus(entry, isStaticList());
		}
		
	}

	@Override
	public void onFileDownloadedOK(String requestedFilePath) {
		// Posted through the controller so notifyDataSetChanged runs on the UI thread.
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				AddressSelectionAdapter2.this.notifyDataSetChanged();
			}
		});
	}

	public void setStaticList(boolean staticList) {
		this.staticList = staticList;
	}

	public boolean isStaticList() {
		return staticList;
	}
	
}
