package com.elmemex.base.baseclass

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseSectionAdapterTest {

    /**
     * Records bound rows and observer events so tests can compare them to exact adapter positions.
     */
    private class Adapter(data: List<SectionData<String, String>>) : BaseSectionAdapter<String, String>(data) {
        val bound = ArrayList<String>()
        val changes = ArrayList<String>()
        /**
         * When false, header clicks must neither fold nor unfold; the first test checks this
         * through itemCount.
         */
        var foldSwitch = true

        override fun onCreateHeaderViewHolder(parent: ViewGroup) = RecyclerViewHolder(View(parent.context))
        override fun onCreateSubItemViewHolder(parent: ViewGroup) = RecyclerViewHolder(View(parent.context))
        override fun onBindHeaderViewHolder(holder: RecyclerViewHolder, groupItem: String?, treeData: SectionData<String, String>) {
            bound.add("H:$groupItem")
        }
        override fun onBindSubItemViewHolder(holder: RecyclerViewHolder, treeData: SectionData<String, String>, subItem: String) {
            bound.add(subItem)
        }
        override fun isOpenFoldSwitch() = foldSwitch

        // moves a later group in front of the first one with a larger id, keeping ids ascending
        override fun onAddHeaderData(treeData: SectionData<String, String>) {
            // With no group of larger id, the new group stays last and nothing is moved.
            val before = data.firstOrNull { it.id > treeData.id } ?: return
            data.remove(treeData)
            // The index is taken after the remove, so it is right for the shortened list.
            data.add(data.indexOf(before), treeData)
            notifyHeaderMoved(treeData, before.groupPosition)
        }

        init {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    changes.add("removed $positionStart+$itemCount")
                }
                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                    changes.add("moved $fromPosition>$toPosition")
                }
            })
        }
    }

    private fun section(id: Int, header: String, vararg items: String, fold: Boolean = false) =
        SectionData<String, String>().apply {
            this.id = id
            groupData = header
            itemData.addAll(items)
            isFold = fold
        }

    private fun Adapter.bindAll(): List<String> {
        bound.clear()
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        for (position in 0 until itemCount) {
            val holder = createViewHolder(parent, getItemViewType(position))
            bindViewHolder(holder, position)
        }
        return bound.toList()
    }

    @Test
    fun foldedGroupsShowOnlyTheirHeaderUntilClicked() {
        val folded = section(1, "a", "a1", "a2", fold = true)
        val adapter = Adapter(listOf(folded, section(2, "b", "b1")))
        // Folded a gives only its header row: H:a at 0, H:b at 1, b1 at 2.
        assertEquals(listOf("H:a", "H:b", "b1"), adapter.bindAll())

        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val header = adapter.createViewHolder(parent, adapter.getItemViewType(0))
        adapter.bindViewHolder(header, 0)
        // The header is bound at position 0 first, so its click acts on group a.
        header.itemView.performClick()
        assertEquals(listOf("H:a", "a1", "a2", "H:b", "b1"), adapter.bindAll())

        adapter.foldSwitch = false
        header.itemView.performClick()
        assertEquals(5, adapter.itemCount)
    }

    @Test
    fun removingAnItemNotifiesItsOwnRowAndAnEmptyGroupLeaves() {
        val a = section(1, "a", "a1", "a2", "a3")
        val b = section(2, "b", "b1")
        val adapter = Adapter(listOf(a, b))
        adapter.bindAll()

        adapter.removeSubItem(a, "a1")
        // a1 sat at row 1, just after H:a at 0, so one row from 1 goes.
        assertEquals("removed 1+1", adapter.changes.last())
        assertEquals(listOf("H:a", "a2", "a3", "H:b", "b1"), adapter.bindAll())

        adapter.removeSubItem(b, "b1")
        // b1 at row 4 goes first; b is then empty, so its header at 3 goes too, leaving 3 rows.
        assertEquals(listOf("removed 4+1", "removed 3+1"), adapter.changes.takeLast(2))
        assertEquals(3, adapter.itemCount)
        assertEquals(listOf(a), adapter.getData())
    }

    @Test
    fun aHeaderClickedAfterAnEarlierGroupLeftFoldsItsOwnRows() {
        val a = section(1, "a", "a1")
        val b = section(2, "b", "b1", "b2")
        val adapter = Adapter(listOf(a, b))
        // Row 2 is b's header: H:a, a1, H:b.
        val header = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(2))
        adapter.bindViewHolder(header, 2)

        adapter.removeHeaderItem(a)
        header.itemView.performClick()
        // a leaves as rows 0+2; b's header then sits at 0, so folding its two items must remove
        // rows 1-2, not the old 3-4.
        assertEquals(listOf("removed 0+2", "removed 1+2"), adapter.changes)
    }

    @Test
    fun anAddedGroupIsMovedIntoPlace() {
        val adapter = Adapter(listOf(section(1, "a", "a1"), section(3, "c", "c1")))
        adapter.bindAll()

        adapter.addSubItem(section(2, "b"), "b1")
        // b is appended after a (rows 0-1) and c (2-3), at 4 and 5, then each row moves in front
        // of c to 2 and 3.
        assertEquals(listOf("moved 4>2", "moved 5>3"), adapter.changes)
        assertEquals(listOf("H:a", "a1", "H:b", "b1", "H:c", "c1"), adapter.bindAll())

        adapter.addSubItem(adapter.getData()[1], "b2")
        assertEquals(listOf("H:a", "a1", "H:b", "b1", "b2", "H:c", "c1"), adapter.bindAll())
    }
}
