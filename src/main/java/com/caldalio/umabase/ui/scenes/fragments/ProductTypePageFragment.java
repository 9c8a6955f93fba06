/*
 * Shows one product type as a page with an icon, a price and a notes line. create stores the
 * ProductType in the fragment arguments, and onCreate reads it back into productType. onCreateView
 * then builds the view from it. The icon comes from RemoteFilesCache, either at once when it is
 * cached or after a download finishes.
 */
package com.caldalio.umabase.ui.scenes.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.booking.ProductType;
import com.caldalio.umabase.util.RemoteFileDownloadedCallback;
import com.caldalio.umabase.util.RemoteFilesCache;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;

public class ProductTypePageFragment extends Fragment {
    private static final String ARG_PT = "pt";
    private ProductType productType;
    private static final int PRODUCT_TYPE_SRC_DENSITY = 440;
    private ImageView imageView;

    /**
     * Use this factory instead of the constructor. The ProductType goes into the arguments Bundle,
     * which the framework restores when it recreates the fragment, so onCreate can always read it
     * back.
     */
    public static ProductTypePageFragment create(ProductType productType) {
        ProductTypePageFragment fragment = new ProductTypePageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PT, productType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragment Callbacks
     ****************************************************************************************************************************
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must have been built through create; otherwise getArguments() returns no
        // Bundle here.
        this.productType = (ProductType) getArguments().getSerializable(ARG_PT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemLayout = inflater.inflate(R.layout.item_producttype, container, false);
        this.imageView = itemLayout.findViewById(R.id.itemptype_img);
        final RemoteFilesCache rfCache = RemoteFilesCache.getInstance(inflater.getContext());

        //Load img
        final ImageView iconView = this.imageView;
        // Unavailable product types stay visible but are drawn at half opacity.
        if (productType.isAvailable()) {
            iconView.setAlpha(1.0f);
        } else {
            iconView.setAlpha(0.5f);
        }

        // Without a cache or an icon URL, the icon is left blank.
        if ((rfCache != null) && (productType.getIconUrl() != null)) {
            if (rfCache.isImageAvailable(productType.getIconUrl())) {
                // A cached icon is decoded right away on this thread, at the source density
                // constant.
                iconView.setImageBitmap(rfCache.getCachedBitmap(productType.getIconUrl(), PRODUCT_TYPE_SRC_DENSITY, getContext()));
            } else {
                // The icon stays blank until the download callback sets a bitmap.
                iconView.setImageDrawable(null); //Clear
                rfCache.downloadFile(productType.getIconUrl(), new RemoteFileDownloadedCallback() {
                    @Override
                    public void onFileDownloadedOK(String downloadedPath) {
                        // The decode runs off the UI thread. doInBackground checks the cache again
                        // and returns null if the file is still not usable, and onPostExecute sets
                        // that null, which leaves the icon empty.
                        new AsyncTask<RemoteFilesCache, Void, Bitmap>() {
                            protected Bitmap doInBackground(RemoteFilesCache... rfCaches) {
                                return rfCaches[0].isImageAvailable(productType.getIconUrl()) ? rfCaches[0].getCachedBitmap(productType.getIconUrl(), PRODUCT_TYPE_SRC_DENSITY, getContext()) : null;
                            }

                            protected void onPostExecute(Bitmap result) {
                                iconView.setImageBitmap(result);
                            }
                        }.execute(rfCache);
                    }
                }, getContext());
            }

        } else {
            iconView.setImageDrawable(null); //Clear
        }

        //price
        TextView priceTV = itemLayout.findViewById(R.id.itemptype_price);
        priceTV.setText(productType.getPrice());

        //notes - description plus ETA, in a single TextView
        TextView notesTV = itemLayout.findViewById(R.id.itemptype_notes);
        // Notes join the description and the ETA. For example, description "City car" with ETA "5
        // min" gives "City car\n5 min". An empty description gives just the ETA, and an empty ETA
        // leaves the description unchanged.
        String description = productType.getDescription();
        if (StringUtils.isNoEmpty(productType.getEta())) {
            if (ValidationUtils.isEmpty(description)) {
                description = productType.getEta();
            } else {
                description += "\n" + productType.getEta();
            }
        }
        notesTV.setText(description);
        return itemLayout;
    }
}
