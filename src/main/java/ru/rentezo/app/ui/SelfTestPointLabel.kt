package ru.rentezo.app.ui

import ru.rentezo.app.audio.SelfTestPoint

/** Точка отчёта: измеренный и ожидаемый уровни через косую черту. */
internal val SelfTestPoint.label: String
    get() = "%+.1f/%+.1f".format(measured, expected)
