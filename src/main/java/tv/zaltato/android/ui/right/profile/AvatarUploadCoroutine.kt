/*
 * Posts the given file as a multipart form to the avatar endpoint through Auth's request builder,
 * alongside one fixed extra field.
 */
package tv.zaltato.android.ui.right.profile

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.UUID
import tv.zaltato.android.internal.Auth

/**
 * A random UUID serves as the multipart boundary.
 */
suspend fun ProfileLayout.avatarUpload(file: File) = Auth.createRequest().post(
    MultipartBody.Builder(UUID.randomUUID().toString())
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody("text/plain".toMediaType()))
        .addFormDataPart("other_field", "other_field_value")
        .build(),
    "https://api-cabinet.example/avatar.php", 0)
