package caption.ui

/**
 * One recognized text. The id is its end time in nanoseconds, so results sort as they were spoken.
 */
class CaptionResult(val id: Long, val text: String)
