package com.lanmetra.tvapp;

/**
 * Picks the VOD quality from the same resolutions as SettingsTvRes; sent to settings as qv.
 */
public class SettingsVodQuality extends SettingsTvRes {
    {
        setting = "qv";
    }
}
