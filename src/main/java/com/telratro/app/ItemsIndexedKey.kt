/*
 * Returns the key computed from an index and its list element.
 */
package com.telratro.app

class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
