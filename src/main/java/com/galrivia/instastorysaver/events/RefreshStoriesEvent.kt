/*
 * Declares a data-free event class, distinguished only by its type.
 */
package com.galrivia.instastorysaver.events

class RefreshStoriesEvent
