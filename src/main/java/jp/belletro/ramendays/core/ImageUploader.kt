/*
 * Uploads a bitmap to one of three image endpoints and reports the stored image URL through
 * ImageUploadCallBack. The public methods only choose the API path and delegate to upload. upload
 * JPEG-encodes the image, builds a two-part multipart form and sends it with
 * Manager.sendAPIRequest. Manager's APICallback result is then translated into a success with a
 * URL or a RamenDaysException.
 */
package jp.belletro.ramendays.core

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class ImageUploader {
    companion object {
        interface ImageUploadCallBack {
            fun onSuccess(imageUri: String)
            fun onFailure(error: Exception)
        }

        private val postApiPath = "image/post"
        private val profileApiPath = "image/user"
        private val groupApiPath = "image/group"
        /**
         * A fixed multipart boundary, so every request body uses the same separator.
         */
        private val boundary = "AaB03x"

        fun uploadPostImage(image: Bitmap, callback: ImageUploadCallBack) {
            upload(image, postApiPath, callback)
        }

        fun uploadProfileImage(image: Bitmap, callback: ImageUploadCallBack) {
            upload(image, profileApiPath, callback)
        }

        fun uploadGroupImage(image: Bitmap, callback: ImageUploadCallBack) {
            upload(image, groupApiPath, callback)
        }

        private fun upload(image: Bitmap, path: String, callback: ImageUploadCallBack) {
            val stream = ByteArrayOutputStream()
            // Quality 70 of 100 keeps files smaller. The whole encoded image is held in memory as
            // one byte array.
            image.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            val imageData = stream.toByteArray()
            val calendar: Calendar = GregorianCalendar.getInstance()
            // The name is the local time from year to millisecond plus .jpg. Two uploads in the
            // same millisecond get the same name.
            val fileName: String = (SimpleDateFormat("yyyyMMddHHmmssSSS").format(calendar.time)) + ".jpg"
            // The first part, named upload, carries the file name as plain text. The second part,
            // imageFile, carries the JPEG bytes under the same name.
            val builder = MultipartBody.Builder(boundary)
                    .setType(MultipartBody.FORM)
                    .addPart(Headers.headersOf("Content-Disposition", "form-data; name=\"upload\""),
                            RequestBody.create("text/plain; charset=utf-8".toMediaTypeOrNull(), fileName))

            val type = "application/octet-stream".toMediaTypeOrNull()
            val body = builder.addFormDataPart("imageFile", fileName, RequestBody.create(type, imageData)).build()
            Manager.sendAPIRequest(Manager.getAPIRequestBuilder("POST", path, null, null)
                    .addHeader("Content-Length", imageData.size.toString())
                    .post(body),
                    object : Manager.APICallback {
                        override fun onSuccess(result: JSONObject) {
                            // A reply without imageURL counts as a failure. The code and message
                            // come from the nested error object, falling back to code 0 and an
                            // empty message when it is absent.
                            val imageUri = result.optString("imageURL", null)
                            if (imageUri != null) {
                                callback.onSuccess(imageUri)
                            } else {
                                val errorCode = result.optJSONObject("error")?.optInt("code") ?: 0
                                val errorMessage = result.optJSONObject("error")?.optString("message") ?: ""
                                callback.onFailure(RamenDaysException(errorCode, errorMessage))
                            }
                        }

                        // Failures reported by Manager are forwarded unchanged.
                        override fun onFailure(error: RamenDaysException) {
                            callback.onFailure(error)
                        }
                    })
        }
    }
}
