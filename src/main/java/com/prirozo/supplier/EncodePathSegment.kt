package com.prirozo.supplier

/**
 * Exposes SupabaseLive.encode as a function value for callers outside SupabaseLive.
 */
internal val encodePathSegment: (String) -> CharSequence = SupabaseLive::encode
