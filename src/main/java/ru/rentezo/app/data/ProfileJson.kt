/*
 * Converts a Profile to and from flat JSON holding a schema number, the formula name, the
 * measurement time and one object per ear. decode never fails on bad input: text that does not
 * parse gives an empty Profile, an unknown formula gives FIG6, and a missing ear gives an empty
 * Audiogram.
 */
package ru.rentezo.app.data

import org.json.JSONArray
import org.json.JSONObject
import ru.rentezo.app.fitting.Audiogram
import ru.rentezo.app.fitting.Formula
import ru.rentezo.app.fitting.Hearing
import ru.rentezo.app.fitting.Params

/**
 * Сериализация профиля в плоский JSON.
 */
object ProfileJson {

    private const val SCHEMA = 1

    fun encode(profile: Profile): String {
        val root = JSONObject()
        root.put("schema", SCHEMA)
        root.put("formula", profile.formula.name)
        root.put("measuredAt", profile.measuredAt)
        root.put("left", encodeEar(profile.hearing.left))
        root.put("right", encodeEar(profile.hearing.right))
        return root.toString(2)
    }

    fun decode(text: String): Profile {
        // Malformed text returns a default Profile instead of throwing.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Profile()
        val formula = runCatching { Formula.valueOf(root.optString("formula")) }.getOrDefault(Formula.FIG6)
        return Profile(
            hearing = Hearing(
                left = decodeEar(root.optJSONObject("left")),
                right = decodeEar(root.optJSONObject("right")),
            ),
            formula = formula,
            measuredAt = root.optLong("measuredAt", 0L),
        )
    }

    private fun encodeEar(ear: Audiogram): JSONObject = JSONObject()
        .put("thresholds", JSONArray().apply {
            // A null threshold is written as JSON null, so each band keeps its index when read
            // back.
            ear.thresholds.forEach { t ->
                if (t == null) put(JSONObject.NULL) else put(t.toDouble())
            }
        })
        .put("reliability", ear.reliability)
        .put("roomNoiseDb", ear.roomNoiseDb)

    private fun decodeEar(o: JSONObject?): Audiogram {
        if (o == null) return Audiogram()
        val arr = o.optJSONArray("thresholds")
        // Exactly Params.BANDS values are read: absent entries become null and extra ones are
        // ignored.
        val list = (0 until Params.BANDS).map { i ->
            val v = arr?.opt(i)
            if (v == null || v == JSONObject.NULL) null else (v as Number).toFloat()
        }
        return Audiogram(
            thresholds = list,
            reliability = o.optDouble("reliability", 1.0).toFloat(),
            roomNoiseDb = o.optDouble("roomNoiseDb", 0.0).toFloat(),
        )
    }
}
