/*
 * Grid dimensions plus myRow and myCol; defaults form a 1x1 grid at 0,0.
 */
package com.pritavo.app.ui

data class VideowallConfig(
    val rows: Int = 1,
    val cols: Int = 1,
    val myRow: Int = 0,
    val myCol: Int = 0
)
