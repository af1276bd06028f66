package com.telratro.app

class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Every item reports the same null content type.
     */
    override fun invoke(index: Int): Any? {
        // Index access kept for its bounds check
        items[index]
        return null
    }
}
