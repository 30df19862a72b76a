package com.cybelix.game.android.app;

import com.cybelix.update.DolphinUpdateServiceConfiguration;

/**
 * The game's update configuration: the android id hash comes from AppConfig.
 */
public class GameUpdateConfiguration extends DolphinUpdateServiceConfiguration {

    @Override
    public String getAndroidIdHash() {
        return AppConfig.getInstance().getAndroidIdHash();
    }
}
