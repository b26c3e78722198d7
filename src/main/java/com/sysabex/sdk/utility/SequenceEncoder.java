/*
 * Declares a public class with no fields or methods.
 */
package com.sysabex.sdk.utility;

public class SequenceEncoder {

}
