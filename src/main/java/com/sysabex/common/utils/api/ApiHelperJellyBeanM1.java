/*
 * Adds nothing; API level 17 inherits ApiHelperJellyBean's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperJellyBeanM1 extends ApiHelperJellyBean {

}
