package com.prirozo.supplier

/**
 * Exposes SupabaseLive.encode as a function value for callers outside SupabaseLive.
 */
internal val encodeQueryValue: (String) -> CharSequence = SupabaseLive::encode
