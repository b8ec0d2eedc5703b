/*
 * Supplies a key function that returns null for any non-null item.
 */
package com.caldezo.ui.screens

val DefaultKey: (Any) -> Nothing? = { null }
