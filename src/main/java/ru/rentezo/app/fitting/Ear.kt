package ru.rentezo.app.fitting

/** Какое ухо. */
enum class Ear { LEFT, RIGHT }
