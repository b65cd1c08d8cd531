package com.elmemex.cleaning.bean

class CatalogTree(val root:String,val separator:String = "/") {
    //子节点
    val listChilds = HashSet<CatalogTree>()
    fun getPathList(): ArrayList<String> {
        pathList.clear()
        preOrder(this)
        return pathList
    }

    //返回所有的路径
    private val pathList = ArrayList<String>()

    /**
     * Each node below the root adds its full path: root "a" with children "b" and "c" adds "a/b"
     * and "a/c". Sibling order follows the HashSet, so it is unspecified.
     */
    private fun preOrder(tree: CatalogTree, path: String = tree.root) {
        for (t in tree.listChilds) {
            val childPath = path + separator + t.root
            pathList.add(childPath)
            preOrder(t, childPath)
        }
    }
}
