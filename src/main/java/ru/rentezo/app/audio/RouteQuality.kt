package ru.rentezo.app.audio

/** Качество маршрута вывода; меньший ordinal — лучше (см. AudioRoute.currentOutput). */
enum class RouteQuality { HEARING_AID, GOOD, ACCEPTABLE, POOR, FORBIDDEN, NONE }
