/*
 * Holds the base address shared by the app's API requests.
 */
package com.telvenor.ic.base.util;

public class APIUtil {
    public static final String API_BASEURL = "http://api.example/iC";
    }
