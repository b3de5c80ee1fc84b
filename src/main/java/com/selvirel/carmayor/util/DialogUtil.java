/*
 * An empty utility class that declares nothing to call.
 */
package com.selvirel.carmayor.util;

public class DialogUtil {
}
