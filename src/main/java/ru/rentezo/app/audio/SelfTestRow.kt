package ru.rentezo.app.audio

/** Группа точек одной полосы. */
data class SelfTestRow(val label: String, val levels: List<SelfTestPoint>)
