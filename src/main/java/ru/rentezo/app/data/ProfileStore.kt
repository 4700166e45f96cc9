package ru.rentezo.app.data

import android.content.Context
import java.io.File

/**
 * Хранилище профиля — один файл profile.json во внутреннем каталоге
 * приложения, с кэшем в памяти.
 */
object ProfileStore {

    private const val FILE = "profile.json"
    @Volatile private var cached: Profile? = null

    fun load(context: Context): Profile {
        // After the first load, the file is never reread. Only save and clear change the cached
        // value.
        cached?.let { return it }
        val f = File(context.filesDir, FILE)
        val profile = if (f.exists()) {
            runCatching { ProfileJson.decode(f.readText()) }.getOrDefault(Profile())
        } else {
            Profile()
        }
        cached = profile
        return profile
    }

    fun save(context: Context, profile: Profile) {
        // The cache is updated before writing, so the in-memory profile holds even if the write
        // fails. Write errors are swallowed.
        cached = profile
        runCatching {
            // Пишем во временный файл и переименовываем, чтобы не оставить недописанный профиль.
            val tmp = File(context.filesDir, "$FILE.tmp")
            tmp.writeText(ProfileJson.encode(profile))
            // The rename replaces profile.json, so the file holds either the old or the new
            // complete profile.
            tmp.renameTo(File(context.filesDir, FILE))
        }
    }

    /** Стереть профиль: кэш сбрасывается на пустой профиль, файл удаляется. */
    fun clear(context: Context) {
        // An empty cache stops load from rereading a file whose deletion failed.
        cached = Profile()
        runCatching { File(context.filesDir, FILE).delete() }
    }
}
