/*
 * Groups one logbook item with the bids appended after it into a single logbook row. Every scalar
 * property is read from the item passed to the constructor, never from appended entries.
 */
package com.galvira.auroraboard.model

class LogbookListing(val item: LogbookItem) : LogbookRow {
    /**
     * Seeded with the first item, so the list is never empty.
     */
    private val _items: MutableList<LogbookItem> = mutableListOf(item)

    /**
     * The same list object is returned, so later appends show through.
     */
    val items: List<LogbookItem>
        get() {
            return _items
        }

    fun append(bid: Bid) {
        _items.add(bid)
    }

    val uuid: String
        get() {
            return item.uuid
        }

    val userID: Int
        get() {
            return item.userID
        }

    val climbUUID: String
        get() {
            return item.climbUUID
        }

    val angle: Int
        get() {
            return item.angle
        }

    val isMirror: Boolean
        get() {
            return item.isMirror
        }

    val bidCount: Int
        get() {
            return item.bidCount
        }

    val comment: String
        get() {
            return item.comment
        }

    val climbedAt: String
        get() {
            return item.climbedAt
        }

    val climbedOn: String
        get() {
            return item.climbedOn
        }
}
