// Stand-in for the ad library's banner size.
package com.google.android.gms.ads;

/**
 * Only BANNER is defined; the real class has more sizes and methods.
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int m_nWidth;
	private final int m_nHeight;

	private AdSize(int nWidth, int nHeight) {
		m_nWidth = nWidth;
		m_nHeight = nHeight;
	}

	public int getWidth() {
		return m_nWidth;
	}

	public int getHeight() {
		return m_nHeight;
	}
}
