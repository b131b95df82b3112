/*
 * Gives an abstract list whose lookups, equality and hashing are built from iterator walks.
 * indexOf, equals and hashCode walk forward through iterator(), while lastIndexOf walks backward
 * through listIterator(size); the iterator and sublist objects receive this list plus a start
 * index or bounds. Subclasses still supply size and get.
 */
package unnamed

abstract class ReadOnlyList<out E> : AbstractCollection<E>(), List<E> {

    /**
     * Linear scan from the front using ==, so a null argument matches a null element; returns the
     * first matching position, or -1 when nothing matches.
     */
    override fun indexOf(element: @UnsafeVariance E): Int {
        val iterator = this.iterator()
        var index = 0
        while (iterator.hasNext()) {
            if (iterator.next() == element) {
                return index
            }
            index++
        }
        return -1
    }

    override fun iterator(): Iterator<E> {
        return ReadOnlyIterator(this, 0)
    }

    /**
     * Equal to a List of any implementation holding equal elements in the same order; sets and
     * other non-list collections are never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is List<*>) {
            return false
        }
        val otherList = other as Collection<*>
        // Checking size first means otherIterator cannot run out before selfIterator in the loop
        // below.
        if (this.size != otherList.size) {
            return false
        }
        val otherIterator = otherList.iterator()
        val selfIterator = this.iterator()
        while (selfIterator.hasNext()) {
            if (selfIterator.next() != otherIterator.next()) {
                return false
            }
        }
        return true
    }

    /**
     * Walks backward from the end; after previous() returns a match, nextIndex() is that element's
     * position. For [a, b, a], the first previous() yields the a at index 2 and nextIndex() gives
     * 2.
     */
    override fun lastIndexOf(element: @UnsafeVariance E): Int {
        val listIterator = this.listIterator(this.size)
        while (listIterator.hasPrevious()) {
            if (listIterator.previous() == element) {
                return listIterator.nextIndex()
            }
        }
        return -1
    }

    /**
     * Uses the same 31-based formula as the java.util.List contract, so equal lists hash alike; an
     * empty list gives 1 and [null] gives 31.
     */
    override fun hashCode(): Int {
        var hash = 1
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            hash = (hash * 31) + (next?.hashCode() ?: 0)
        }
        return hash
    }

    override fun listIterator(): ListIterator<E> {
        return ReadOnlyListIterator(this, 0)
    }

    /**
     * The bounds are passed on to ReadOnlySubList without being checked here.
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<E> {
        return ReadOnlySubList(this, fromIndex, toIndex)
    }

    override fun listIterator(index: Int): ListIterator<E> {
        return ReadOnlyListIterator(this, index)
    }
}
