/*
 * Declares an empty final class with no fields or methods.
 */
package com.tordefen.obdserverlibrary;

public final class ServerResources {

}
