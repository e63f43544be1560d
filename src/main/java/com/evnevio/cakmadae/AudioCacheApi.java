package com.evnevio.cakmadae;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it.
 */
interface AudioCacheApi {
}
