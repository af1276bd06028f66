package com.telratro.app

/**
 * Returns null for every item, so no item gets its own key.
 */
object FixtureDefaultsItemsDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
