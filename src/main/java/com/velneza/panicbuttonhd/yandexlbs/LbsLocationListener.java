package com.velneza.panicbuttonhd.yandexlbs;

/**
 * Receives each LbsInfo parsed from incoming wireless location data.
 */
public interface LbsLocationListener
{
	/**
	 * Event is fired when incoming location data is parsed
	 * @param info LbsInfo data with observed wireless points
	 */
    public void onLocationChange(LbsInfo info);
}
