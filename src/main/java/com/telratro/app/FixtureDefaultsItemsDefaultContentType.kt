package com.telratro.app

/**
 * Returns null for every item, so all rows share one content type.
 */
object FixtureDefaultsItemsDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
