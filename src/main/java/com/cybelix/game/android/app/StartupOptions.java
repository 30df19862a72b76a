package com.cybelix.game.android.app;

/**
 * Start-up settings handed to the game; native code reads the fields by name.
 */
public class StartupOptions {

    public String serverAddress;

    public int serverPort;
}
