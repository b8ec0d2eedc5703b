/*
 * Supplies a content-type function that returns null for any item.
 */
package com.caldezo.ui.screens

val DefaultContentType: (Any?) -> Nothing? = { null }
