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
     * Path strings build up across siblings: root "a" with children "b" and "c" adds "a/b", then
     * "a/b/c". Sibling order follows the HashSet, so it is unspecified.
     */
    private fun preOrder(tree: CatalogTree):String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(tree.root)

        for (t in tree.listChilds) {
            stringBuilder.append(separator).append(preOrder(t))
            pathList.add(stringBuilder.toString())
        }

        return stringBuilder.toString()
    }
}
