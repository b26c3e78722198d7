/*
 * Adds nothing; API level 9 inherits ApiHelperFroyo's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperGingerbread extends ApiHelperFroyo {

}
