/*
 * Holds one compile-time constant that other classes read; nothing here runs at startup.
 */
package com.lorritix.piano.app;

public class AppConfig {

    /** 应用名，随请求发给后台 */
    public static final String appName = "piano";
}
