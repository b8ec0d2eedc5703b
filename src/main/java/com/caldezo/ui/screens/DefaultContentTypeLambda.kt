package com.caldezo.ui.screens

/**
 * Content type used when none is given: every item gets null.
 */
object DefaultContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type allows only null.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
