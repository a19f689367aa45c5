package com.lanmetra.tvapp;

/**
 * Picks the VOD quality from the same resolutions as SettingsTvRes; sent to settings as qv.
 */
public class ettingsVodQuality extends SettingsTvRes {
    {
        setting = "qv";
    }
}
