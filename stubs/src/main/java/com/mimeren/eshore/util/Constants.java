// Stand-in for the push service client's constants: the channel key the client reports.
package com.mimeren.eshore.util;

public class Constants {

    /** Channel key the push client sends to its server; the app sets it before configuring. */
    public static String CHANNEL_APP_KEY = "";
}
