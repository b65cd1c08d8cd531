/*
 * Pins the size-string formatting and the callbacks of MyArrayList, including which calls must
 * stay silent.
 */
package com.elmemex.cleaning

import com.elmemex.cleaning.utils.MyArrayList
import com.elmemex.cleaning.utils.getSizeString
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {
    @Test
    fun sizeStringUnitsAndSeparator() {
        // 512 is below 1024, so it stays in bytes with no decimals.
        assertEquals("512B", getSizeString(512))
        // 1536 / 1024 = 1.5, printed with two decimals by default; the separator goes between the
        // number and the unit.
        assertEquals(listOf("1.50", "KB"), getSizeString(1536, separator = ",").split(","))
        // 5 shl 30 is 5 × 1024³ bytes; the argument 1 asks for one decimal, giving 5.0GB.
        assertEquals("5.0GB", (5L shl 30).getSizeString(1))
    }

    @Test
    fun myArrayListTellsAddShrinkAndCompletion() {
        val events = ArrayList<String>()
        val list = MyArrayList<String>()
        list.listChanges.add(object : MyArrayList.ListChange<String> {
            override fun onAdd(element: String) { events.add("add $element") }
            override fun onAddAll(elements: Collection<String>) { events.add("addAll ${elements.size}") }
            override fun onSizeSmall() { events.add("small ${list.size}") }
            override fun onComplete() { events.add("complete") }
        })
        list.add("a")
        list.addAll(listOf("b", "c"))
        // Removing an absent element and clearing an already empty list must not call onSizeSmall;
        // only the two real shrinks, to 2 and to 0, appear.
        list.remove("x")
        list.remove("b")
        list.clear()
        list.clear()
        list.setComplete(true)
        assertEquals(listOf("add a", "addAll 2", "small 2", "small 0", "complete"), events)
        assertEquals(true, list.isComplete())
    }
}
