/*
 * Adapts an item-based content-type function to an index-based one by reading items[index].
 */
package com.telratro.app

class FixtureDefaultsItemsContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
