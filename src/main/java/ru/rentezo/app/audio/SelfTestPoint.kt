package ru.rentezo.app.audio

/** Одна точка: входной уровень, измеренный вывод, ожидаемый по эталону. */
data class SelfTestPoint(val levelSpl: Float, val measured: Float, val expected: Float)
