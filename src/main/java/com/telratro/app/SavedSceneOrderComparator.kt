package com.telratro.app

import com.telratro.app.show.SavedScene

/** Ordena cenas salvas pela [SavedScene.order]. */
class SavedSceneOrderComparator : Comparator<SavedScene> {
    /**
     * Ascending by order; ties return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: SavedScene, b: SavedScene): Int = a.order.compareTo(b.order)
}
