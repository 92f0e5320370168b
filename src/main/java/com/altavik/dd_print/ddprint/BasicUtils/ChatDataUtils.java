/*
 * Declares an empty utility class with no members or behavior.
 */
package com.altavik.dd_print.ddprint.BasicUtils;

public class ChatDataUtils {

}
