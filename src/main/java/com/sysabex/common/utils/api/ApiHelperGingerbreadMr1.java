/*
 * Adds nothing; API level 10 inherits ApiHelperGingerbread's behavior unchanged.
 */
package com.sysabex.common.utils.api;

public class ApiHelperGingerbreadMr1 extends ApiHelperGingerbread {

}
