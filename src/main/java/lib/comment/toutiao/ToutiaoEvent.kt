package lib.comment.toutiao

/**
 * TouTiao conversion events, found like VivoEvent through ServiceLoader.
 */
interface ToutiaoEvent
