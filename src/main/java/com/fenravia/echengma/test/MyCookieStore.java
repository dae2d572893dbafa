/*
 * Holds a cookie store and a session name and id in static fields shared by the whole process, all
 * null until something assigns them.
 */
package com.fenravia.echengma.test;

import org.apache.http.client.CookieStore;

public class MyCookieStore {
    public static CookieStore cookieStore = null;
    public static String sessionName = null;
    public static String sessionId = null;
}
