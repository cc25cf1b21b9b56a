package studio.prisavo.plugins.epshare

/** Files older than this in `cache/ep-share/` are reaped at the start of
 *  the next share. */
internal const val STALE_SHARE_MS = 60 * 60 * 1000L
