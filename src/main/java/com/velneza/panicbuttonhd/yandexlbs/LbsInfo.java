package com.velneza.panicbuttonhd.yandexlbs;

/**
 * Wireless location data handed to LbsLocationListener; nothing in the app reads its fields.
 */
public class LbsInfo {
}
