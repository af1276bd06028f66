/*
 * Lists six console pages; their ordinal values follow this declaration order.
 */
package com.telratro.app

enum class ConsolePage { REDE, APARELHOS, LAYOUT, STAGE, EFEITOS, DISPAROS }
