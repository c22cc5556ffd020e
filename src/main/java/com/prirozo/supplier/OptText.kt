package com.prirozo.supplier

import org.json.JSONObject

/** Like optString, but a JSON null reads as the fallback; Android's optString gives "null" for it. */
internal fun JSONObject.optText(name: String, fallback: String = ""): String = if (isNull(name)) fallback else optString(name, fallback)
