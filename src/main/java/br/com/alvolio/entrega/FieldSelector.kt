/*
 * Maps an index to one behaviour: a field read on Target or OrderedTarget, a two-digit hex
 * formatter for numbers, a Unit result, or a question mark fallback. The companion keeps one
 * shared instance per index.
 */
package br.com.alvolio.entrega

class FieldSelector(private val index: Int) : (Any) -> Any {
    override fun invoke(receiver: Any): Any = when (index) {
        0 -> (receiver as Target).offset
        1 -> (receiver as Target).zLevel
        2 -> (receiver as Target).xPos
        3 -> (receiver as Target).yPos
        4 -> Unit
        // The number is cut to a byte first, so 255 gives ff and 256 gives 00.
        5 -> "%02x".format((receiver as Number).toByte())
        6 -> (receiver as OrderedTarget).offset
        7 -> (receiver as OrderedTarget).z
        8 -> (receiver as OrderedTarget).x
        9 -> (receiver as OrderedTarget).y
        else -> "?"
    }

    companion object {
        val targetOffsetSelector = FieldSelector(0)
        val targetZoomSelector = FieldSelector(1)
        val targetXSelector = FieldSelector(2)
        val targetYSelector = FieldSelector(3)
        val unitSelector = FieldSelector(4)
        val hexByteFormatter = FieldSelector(5)
        val orderedOffsetSelector = FieldSelector(6)
        val orderedZoomSelector = FieldSelector(7)
        val orderedXSelector = FieldSelector(8)
        val orderedYSelector = FieldSelector(9)
        /**
         * Index 10 has no branch of its own, so it always returns a question mark.
         */
        val unknownFieldSelector = FieldSelector(10)
    }
}
