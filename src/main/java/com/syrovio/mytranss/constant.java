/*
 * Declares one public static string constant, the key "ip_address".
 */
package com.syrovio.mytranss;

public class constant {

    public static final String IP_ADDRESS   = "ip_address";
}
