package com.elmemex.cleaning.filevisit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.fragment.app.Fragment

/**
 * The storage access grant for Android/data, which plain file access cannot read from Android 11.
 */
object DocumentFileUtil {
    private val dataUri: Uri =
        DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/data")

    fun isDataDirPermission(context: Context?): Boolean =
        context?.contentResolver?.persistedUriPermissions?.any { it.uri == dataUri && it.isReadPermission } == true

    fun requestDataDocument(fragment: Fragment, requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(dataUri, "primary:Android/data"))
        fragment.startActivityForResult(intent, requestCode)
    }

    fun onActivityResult(fragment: Fragment, data: Intent?) {
        val uri = data?.data ?: return
        fragment.requireContext().contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }
}
