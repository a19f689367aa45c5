/*
 * Shows one payment-method thumbnail per row in an ad_payment view. Each URL is built from
 * payment_code plus a random r query value, so each getView call requests a freshly numbered URL.
 * Only the image is bound, and the ImageLoader created in the constructor performs the fetch.
 */
package com.lanmetra.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AdapterPayments extends BaseAdapter {
	// Declare variables
	private Context mContext;
	private ArrayList<HashMap<String, String>> mItems;
	public ImageLoader imageLoader;
	
	public AdapterPayments(Context context,ArrayList<HashMap<String, String>> movieItems) {
		mContext = context;
		this.mItems = movieItems;
		imageLoader = new ImageLoader(mContext);
	}
	

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
	
		View itemView = convertView;
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.ad_payment, null);
		}		
		
		// random query parameter to bypass image caching
		Random rn = new Random();
		// nextInt(9934) yields 0 to 9933, so r ranges from 65 to 9998. A new Random is created per
		// call, so repeated values across rows are possible.
		int cbuster = rn.nextInt(9934) + 65;
	
		ImageView imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
		
		// payment_code must be present in every map. The URL ends in the code followed by
		// _T.png?r= and the number, for example r=65 at the lowest draw.
		String imgurl =  HomeActivity.kimageEntryPoint  + "/payment/" + mItems.get(position).get("payment_code")+"_T.png?r="+String.valueOf(cbuster);

		imageLoader.DisplayImage(imgurl, imgThumb); // update image
		
		
		return itemView;
	
	}
	
}
