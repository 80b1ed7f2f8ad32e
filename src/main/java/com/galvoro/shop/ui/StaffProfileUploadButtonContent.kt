/*
 * Fills an upload button's row with a cloud icon, a small gap and a label picked by whether a
 * photo bitmap is present.
 */
package com.galvoro.shop.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.StaffProfileUploadButtonContent(displayBitmap: Bitmap?) {
    // The content description is null because the text beside the icon already carries its
    // meaning.
    Icon(imageVector = Icons.Default.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // Label switches to "change" once a photo is present, otherwise "upload"
    Text(if (displayBitmap != null) "পরিবর্তন" else "আপলোড করুন")
}
