/*
 * Holds the server base addresses as static, non-final strings shared by the app; Found and
 * SchoolTtend prepend h5BaseUrl to relative keys.
 */
package com.gartebex.parent.jtjy_app_parent.model;

public class ServerUrls {
    public static String baseUrl = "http://school.example";
    public static String h5BaseUrl = "http://files.example/";
    public static String ossBaseUrl = "http://files.example/";
    public static String versionXmlUrl = "http://school.example/version.xml";
    public static String apkUrl = "http://school.example/app.apk";
}
