/*
 * Adds nothing; API level 18 inherits ApiHelperJellyBeanM1's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperJellyBeanM2 extends ApiHelperJellyBeanM1 {

}
