package com.lanmetra.tvapp;

/**
 * Picks the VOD server from the API's server list; the chosen server_id is sent to settings as sv.
 */
public class SettingsVodServer extends SettingsTvServer {
    {
        listPath = "settings/servers_vod.php";
        tag = "server";
        idKey = "server_id";
        nameKey = "server_public_name";
        setting = "sv";
    }
}
