package ru.rentezo.app.update

/** SKELETON — filled by the updates issue. */
object Updater {
    data class Latest(val versionCode: Int, val versionName: String, val apkUrl: String)
    data class Check(val outcome: CheckOutcome, val latest: Latest)

    fun check(): Check = TODO()
}
