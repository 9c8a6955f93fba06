/*
 * Binds an array of geocoder entries to list rows. Each row's text, icon and delete button are
 * chosen by the entry's numeric type. A row whose type differs from the row above gets an
 * uppercased section header, and the thin divider is hidden above such a header and after the last
 * row. Remote icons for type 4 and 7 entries come from the controller's RemoteFilesCache. A
 * missing icon starts a download with this adapter as the callback, and on completion the list is
 * refreshed, so getView runs again and finds the bitmap cached. The delete button hands the entry
 * and the current staticList flag to the scene.
 */
package com.caldalio.umabase.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.ui.scenes.StdAddressSelectorScene;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;

public class AddressSelectionAdapter extends BaseAdapter implements RemoteFileDownloadedCallback {
	private Context context;
	private LayoutInflater inflater;
	private TakseeUIController tuiController;
	private StdAddressSelectorScene addressSelScene;
	private GeoCoderResultEntry[] items;
	private RemoteFilesCache imagesCache;
	/**
	 * Not used for rendering; it is only handed to the scene when a delete is clicked, and can be
	 * changed later through setStaticList.
	 */
	private boolean staticList;
	/**
	 * Fixed at construction; it only decides which of two header labels search-result groups get.
	 */
	private final boolean googlePlacesEnabled;
	
	public AddressSelectionAdapter(Context ctx, GeoCoderResultEntry[] items, TakseeUIController tuiController, StdAddressSelectorScene addressSelScene, boolean staticList) {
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
		// A null array counts as an empty list, so setList(null) shows no rows instead of failing.
		return (items==null?0:items.length);
	}

	@Override
	public GeoCoderResultEntry getItem(int position) {
		// No bounds or null check: callers must stay within 0..getCount()-1, which getView and
		// getHeader do.
		return items[position];
	}

	/**
	 * Keeps the caller's array reference and notifies the list, so visible rows are rebound
	 * against the new entries.
	 */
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
		View view = convertView;
		// A recycled row keeps the previous entry's text, icon, background and delete state, which
		// is why every type branch below resets all of them.
		if(view==null)
			view=inflater.inflate(R.layout.item_addressselectionentry,parent, false);
		if(view!=null){
			GeoCoderResultEntry ae = getItem(position);
			// Zero means this row starts no new group and gets no header.
			int headerRsId = getHeader(position, ae);
			TextView separator = (TextView)view.findViewById(R.id.addressselitem_txt_separator);
			TextView name = (TextView)view.findViewById(R.id.addressselitem_txt_name);
			TextView detail = (TextView)view.findViewById(R.id.addressselitem_txt_subtitle);
			ImageView icon = (ImageView)view.findViewById(R.id.addressselitem_img_icon);
			ImageView delete = (ImageView)view.findViewById(R.id.addressselitem_img_delete);
			if(headerRsId!=0){
				separator.setText(context.getString(headerRsId).toUpperCase());
				separator.setVisibility(View.VISIBLE);
			}
			else{
				separator.setVisibility(View.GONE);
			}
			View separatorView = (View)view.findViewById(R.id.addressselitem_v_separator);
			// The divider is hidden when the next row opens a group. For types [0,1,1]: row 0 is
			// followed by a favorite header, so its divider is hidden; row 1 shows it; row 2 is
			// last and hides it.
			if(position<getCount()-1){
				if(getHeader(position+1, getItem(position+1))!=0)
					separatorView.setVisibility(View.GONE);
				else
					separatorView.setVisibility(View.VISIBLE);
			}
			else{
				separatorView.setVisibility(View.GONE);
			}
			// Type codes follow the inline labels; types 5 and 6 fall to the default branch.
			switch(ae.getType()){
			case 0: // my location
				name.setText(R.string.addressselection_header_mylocation);
				detail.setText(ae.getTitle());
				delete.setVisibility(View.GONE);
				// Reset to transparent because type 4 rows paint a dark background that a recycled
				// view would otherwise keep.
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setImageResource(R.drawable.ic_location);
				break;
			case 1: // favorite
				name.setText(ae.getTitle());
				detail.setText(ae.getSubtitle());
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setImageResource(R.drawable.ic_favorite);
				delete.setVisibility(View.VISIBLE);
				// A fresh listener per bind makes a recycled row delete the entry it now shows,
				// not the one it showed before.
				delete.setOnClickListener(new OnDeleteClickListener(ae));
				break;
			case 2: // from contact address
				name.setText(ae.getTitle());
				detail.setText(ae.getSubtitle());
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setImageResource(R.drawable.ic_menu_userprofile);
				delete.setVisibility(View.GONE);
				break;
			case 3: // system POI
				name.setText(ae.getTitle());
				detail.setText(ae.getSubtitle());
				icon.setBackgroundColor(Color.TRANSPARENT);
				_setIconUsingEntryFlags(icon, ae, R.drawable.ic_establisment);
				delete.setVisibility(View.GONE);
				break;
			case 4: // FSQ POI
				name.setText(ae.getTitle());
				detail.setText(ae.getSubtitle());
				delete.setVisibility(View.GONE);
				icon.setBackgroundColor(0xff343434); // FSQS icon bg color
				// If the icon is cached, it is shown at once. Otherwise the image is cleared, so a
				// recycled row doesn't show another entry's icon, and a download is requested.
				// onFileDownloadedOK then refreshes the list and this branch finds the bitmap.
				// Without a cache or URL, the icon stays empty.
				if(this.imagesCache!=null && ae.getIconURL()!=null){
					if(this.imagesCache.isImageAvailable(ae.getIconURL())){
						icon.setImageBitmap(this.imagesCache.getCachedBitmap(ae.getIconURL(), context));
					}
					else{
						icon.setImageDrawable(null);
						this.imagesCache.downloadFile(ae.getIconURL(), this, context);
					}
				}
				else{
					icon.setImageDrawable(null);
				}
				break;
			case 7: // search result
				name.setText(ae.getTitle());
				// Guards against a null subtitle; the other types pass the subtitle through
				// unchanged.
				detail.setText(StringUtils.noNull(ae.getSubtitle()));
				delete.setVisibility(View.GONE);
				icon.setBackgroundColor(Color.TRANSPARENT);

				// Same cache flow as type 4, but with no URL or no cache it falls back to the
				// flag-based icon with the search drawable as default.
				if(this.imagesCache!=null && ae.getIconURL()!=null){
					if(this.imagesCache.isImageAvailable(ae.getIconURL())){
						icon.setImageBitmap(this.imagesCache.getCachedBitmap(ae.getIconURL(), context));
					}
					else{
						icon.setImageDrawable(null);
						this.imagesCache.downloadFile(ae.getIconURL(), this, context);
					}
				}
				else{
					_setIconUsingEntryFlags(icon, ae, R.drawable.ic_search);
				}
				break;
			default:
				name.setText(ae.getTitle());
				detail.setText("");
				icon.setBackgroundColor(Color.TRANSPARENT);
				icon.setImageDrawable(null);
				delete.setVisibility(View.GONE);
				break;
			}
		}
		return view;
	}
	
	/**
	 * Checks flags in a fixed priority: airport, train, subway, bus, establishment, then the given
	 * default. An entry flagged both airport and bus shows the airport icon.
	 */
	private void _setIconUsingEntryFlags(ImageView view, GeoCoderResultEntry ae, int defResId){
		if(ae.isAirport())
			view.setImageResource(R.drawable.ic_airport);
		else if(ae.isTrainStation())
			view.setImageResource(R.drawable.ic_train);
		else if(ae.isSubwayStation())
			view.setImageResource(R.drawable.ic_subway);
		else if(ae.isBusStation())
			view.setImageResource(R.drawable.ic_bus);
		else if(ae.isEstablishment())
			view.setImageResource(R.drawable.ic_establisment);
		else
			view.setImageResource(defResId);
		
	}
	
	/**
	 * A header is returned only for the first row of a run of equal types, judged against the
	 * previous row alone. Types [7,7,1] give a search header at 0, none at 1 and a favorite header
	 * at 2. Type 0 and unlisted types never get one, and a type that reappears after another gets
	 * a second header.
	 */
	private int getHeader(int position, GeoCoderResultEntry ae){
		if(position==0 || (position>0 && ae.getType()!=getItem(position-1).getType())){
			switch(ae.getType()){
			case 7: // search result
				return (googlePlacesEnabled?R.string.addressselection_header_searchresultgoogle:R.string.addressselection_header_searchresult);
			case 1: // favorite
				return R.string.addressselection_header_favorite;
			case 3: // system POI
				return R.string.addressselection_header_poi;
			case 2: // from contact address
				return R.string.addressselection_header_contactaddress;
			case 4: // FSQ POI
				return R.string.addressselection_header_fsq;
			}
		}
		return 0;
	}
	/**
	 * Captures the entry at bind time; staticList is read only when the click happens.
	 */
	public class OnDeleteClickListener implements View.OnClickListener{
		private GeoCoderResultEntry entry;
		public OnDeleteClickListener(GeoCoderResultEntry entry) {
			this.entry=entry;
		}
		
		@Override
		public void onClick(View v) {
			addressSelScene._deleteEntry(entry, isStaticList());
		}
		
	}

	@Override
	public void onFileDownloadedOK(String requestedFilePath) {
		// The callback is routed through the controller's runOnUIThread because adapter change
		// notifications must run on the UI thread.
		tuiController.runOnUIThread(new Runnable() {
			public void run() {
				AddressSelectionAdapter.this.notifyDataSetChanged();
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
