package com.sylelor;

/**
 * The attribution service is not part of this build; only the customer ID it would report is
 * kept, "" until one is set.
 */
public class GSAppsFlyer {
    public static String s_customerID = "";
}
