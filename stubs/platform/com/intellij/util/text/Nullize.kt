// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.text

/** Null when empty. */
fun CharArray?.nullize(): CharArray? = if (this == null || isEmpty()) null else this
