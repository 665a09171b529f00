// Stand-in for the ad library's banner view: ads are not rebuilt here, so this view loads and
// shows nothing; it only takes the banner's height in its layout.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String m_strAdUnitId;
	private AdSize m_cAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String strAdUnitId) {
		m_strAdUnitId = strAdUnitId;
	}

	public void setAdSize(AdSize cAdSize) {
		m_cAdSize = cAdSize;
	}

	/**
	 * No check here that size and unit ID are set; the real loadAd throws IllegalStateException
	 * when either is missing.
	 */
	public void loadAd(AdRequest cRequest) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float fDensity = getResources().getDisplayMetrics().density;
		int nHeight = (m_cAdSize == null) ? 0 : (int) (m_cAdSize.getHeight() * fDensity);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), nHeight);
	}
}
