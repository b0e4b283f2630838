/*
 * Gives every object a log tag: its simple class name, cut to 23 characters.
 */
package android.any

private const val MAX_LENGTH = 23

val Any.TAG: String
    get() {
        var simpleName = javaClass.simpleName
        if (simpleName.length > MAX_LENGTH) {
            simpleName = simpleName.substring(0, MAX_LENGTH)
        }
        return simpleName
    }
