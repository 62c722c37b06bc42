package com.pelreza.xny.event

/**
 * Asks the tab at this index (shop 0, appointment 1, cart 2, mine 3) to reload its page.
 */
class RefreshEvent(val index: Int)
