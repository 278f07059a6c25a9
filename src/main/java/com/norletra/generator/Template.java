/*
 * Marker interface with no methods, implemented by FtlTemplate.
 */
package com.norletra.generator;

public interface Template {
}
