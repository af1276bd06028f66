/*
 * Turns an item key function into an index key function by reading items[index].
 */
package com.telratro.app

class FixtureDefaultsItemsKeyLambda(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
