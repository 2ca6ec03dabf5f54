/*
 * Declares an empty final class with no fields or methods.
 */
package com.syvonix.lib.applet.external.zip.util;

public final class ZipHeaderHolder {
}
