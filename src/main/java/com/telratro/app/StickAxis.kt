package com.telratro.app

/** Os dois eixos do stick: pan e tilt. */
enum class StickAxis { PAN, TILT }
