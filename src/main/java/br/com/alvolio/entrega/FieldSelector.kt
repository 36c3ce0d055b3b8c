package br.com.alvolio.entrega

/**
 * Each index reads one field, and the receiver must be the type that index casts to or a
 * ClassCastException is thrown.
 */
class FieldSelector(private val index: Int) : (Any) -> Any {
    override fun invoke(receiver: Any): Any = when (index) {
        0 -> (receiver as Target).offset
        1 -> (receiver as Target).zLevel
        2 -> (receiver as Target).xPos
        3 -> (receiver as Target).yPos
        4 -> Unit
        // Keeps only the low byte as two hex digits: 300 gives "2c", and 255 and -1 both give
        // "ff".
        5 -> "%02x".format((receiver as Number).toByte())
        6 -> (receiver as OrderedTarget).offset
        7 -> (receiver as OrderedTarget).z
        8 -> (receiver as OrderedTarget).x
        9 -> (receiver as OrderedTarget).y
        else -> "?"
    }

    companion object {
        val firstFieldSelector = FieldSelector(0)
        val secondFieldSelector = FieldSelector(1)
        val thirdFieldSelector = FieldSelector(2)
        val fourthFieldSelector = FieldSelector(3)
        val disconnectSelector = FieldSelector(4)
        val hexByteFormatter = FieldSelector(5)
        val firstResultSelector = FieldSelector(6)
        val secondResultSelector = FieldSelector(7)
        val thirdResultSelector = FieldSelector(8)
        val fourthResultSelector = FieldSelector(9)
        /**
         * Any index above 9 returns "?" without reading the receiver.
         */
        val stringOrQuestionSelector = FieldSelector(10)
    }
}
