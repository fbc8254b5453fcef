/*
 * Fragment showing one page of a theme preview pager: the "type" argument picks either a
 * full-height image loaded from assets or a download page, and the other view group is hidden.
 * newInstance stores the arguments, onCreate reads type and, for images, the asset path, and
 * onCreateView sizes the chosen view to the screen.
 */
package com.zenlanor.cma.clauncher.theme;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlanor.cma.clauncher.common.Util;

public class PreviewFragment extends Fragment {
	
	private String mType;
	private String mPreviewPath;
	
	public static PreviewFragment newInstance(Bundle args) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        mType = data.getString("type");
        if ("IMAGE".equalsIgnoreCase(mType)) {
        	mPreviewPath = data.getString("path");
        } else if ("DOWNLOAD".equalsIgnoreCase(mType)) {
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    
		View frView = inflater.inflate(R.layout.preview_slide_page, container, false);
		if (frView == null) {
			return null;
		}
		
		ViewGroup prevImageGrp = (ViewGroup) frView.findViewById(R.id.preview_imageview);
		ViewGroup prevDownload = (ViewGroup) frView.findViewById(R.id.preview_downloadview);
		
		if (prevImageGrp == null) {
			return null;
		}
		
		// For any type other than IMAGE or DOWNLOAD, neither group's visibility is changed.
		if ("IMAGE".equalsIgnoreCase(mType)) {
			Bitmap bm = Util.getBitmapFromAssets(getActivity(), mPreviewPath);
			if (bm != null) {
				ImageView imgView = (ImageView) prevImageGrp.findViewById(R.id.preview_theme_image);
				int height = Util.getScreenHeight(getActivity()), 
						width = 0;
				float density = Util.getScreenDensity(getActivity());
				// Leaves 200dp of the screen height for other UI and keeps the bitmap's aspect
				// ratio. For example, a 1920px screen at density 3 gives 1320px, and a 720x1280
				// bitmap then gets width 1320*720/1280 = 742 after integer division.
				height = (int)(height - 200 * density);
				width = height * bm.getWidth() / bm.getHeight();
				imgView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				imgView.setImageBitmap(bm);
			}
			// The image group is shown even if the bitmap failed to load, and then keeps the
			// layout's default size.
			prevImageGrp.setVisibility(View.VISIBLE);
			prevDownload.setVisibility(View.GONE);
		} else if ("DOWNLOAD".equalsIgnoreCase(mType)) {
			ImageView imgView = (ImageView) prevDownload.findViewById(R.id.preview_theme_download);
			int height = Util.getScreenHeight(getActivity()), 
					width = 0;
			float density = Util.getScreenDensity(getActivity());
			height = (int)(height - 132 * density);
			// Multiplies before dividing, so the width follows the ratio of the two dimension
			// resources without truncating that ratio to an integer first.
			width = height * getActivity().getResources().getDimensionPixelSize(R.dimen.preview_download_width) 
					/ getActivity().getResources().getDimensionPixelSize(R.dimen.preview_download_height);
			imgView.getLayoutParams().height = height;
			imgView.getLayoutParams().width = width;
			prevImageGrp.setVisibility(View.GONE);
			prevDownload.setVisibility(View.VISIBLE);
		}
		
	    return frView;
	}
}
