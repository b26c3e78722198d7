/*
 * Contract for checking whether an alias is handled and fetching its string value.
 */
package com.tordefen.obdserverlibrary.params;

public interface AliasResolver {

    boolean isAliasSupported(String alias);

    String getAliasValue(String alias);

}
