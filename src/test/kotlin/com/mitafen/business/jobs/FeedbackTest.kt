/*
 * Robolectric tests for the feedback form: choosing a tag, editing and checking the phone, and
 * picking up to nine pictures that are uploaded before the feedback is sent. Pictures is a content
 * provider under authority pictures. It answers any query with one row whose DATA column is the
 * URI path, so a picked URI leads straight to a temp file. Each test checks what BackendServer
 * recorded in uploads and feedback.
 */
package com.mitafen.business.jobs

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.mitafen.business.Host
import com.mitafen.business.R
import com.mitafen.business.model.bean.UserInfo
import com.mitafen.business.view.activity.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : Host() {

    /** The gallery: content://pictures/<file path> answers that path in its DATA column. */
    class Pictures : ContentProvider() {
        /**
         * Ignores projection, selection and order; every query gets the same one-column, one-row
         * cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.path)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Signs in first, so the phone field is prefilled with the user's mobile.
     */
    private fun open(): FeedbackActivity {
        signIn()
        return launch(FeedbackActivity::class.java)
    }

    @Test
    fun feedbackUploadsNinePicturesFirst() {
        Robolectric.setupContentProvider(Pictures::class.java, "pictures")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val fb = open()
        assertEquals("13800000001", fb.text(R.id.phone))
        assertFalse(fb.findViewById<View>(R.id.complete).isEnabled)
        // Choosing one tag is enough to enable complete.
        fb.click(R.id.tag2)
        assertTrue(fb.findViewById<View>(R.id.complete).isEnabled)
        fb.findViewById<EditText>(R.id.text).setText("服务很好")
        // The counter shows characters typed out of a 500 maximum.
        assertEquals("4/500", fb.text(R.id.num))
        val pics = fb.findViewById<LinearLayout>(R.id.picLayout)
        // Nine temp files whose first byte is their index, so upload order can be checked by
        // content.
        val files = (0 until 9).map { File.createTempFile("pic$it", ".png").apply { writeBytes(byteArrayOf(it.toByte(), 7)) } }
        files.forEachIndexed { i, f ->
            pics.getChildAt(i).performClick()
            val pick = shadowOf(fb).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, pick.action)
            // Answers the pick intent with a content URI whose path is the file's path.
            shadowOf(fb).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pictures" + f.path)))
        }
        // Nine pictures fill all nine children, leaving no add slot.
        assertEquals(9, pics.childCount)
        fb.click(R.id.complete)
        waitUntil { fb.isFinishing }
        val uploads = server.state.uploads
        // Uploads arrive in pick order, with bytes and file names intact.
        assertEquals(files.map { it.readBytes().toList() }, uploads.map { it.bytes.toList() })
        assertEquals(files.map { it.name }, uploads.map { it.fileName })
        // The single feedback carries the tag text, 1001 as solveMan, the content, the phone, and
        // the upload URLs joined by commas.
        server.state.feedback.single().run {
            assertEquals(listOf(fb.text(R.id.tag2), "1001", "服务很好", "13800000001", uploads.joinToString(",") { it.url }),
                listOf(type, solveMan, content, phone, photo))
        }
    }

    @Test
    fun tappingAPictureTakesItOut() {
        Robolectric.setupContentProvider(Pictures::class.java, "pictures")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val fb = open()
        fb.click(R.id.tag1)
        val pics = fb.findViewById<LinearLayout>(R.id.picLayout)
        val files = (0 until 9).map { File.createTempFile("pic$it", ".png").apply { writeBytes(byteArrayOf(it.toByte(), 9)) } }
        files.forEachIndexed { i, f ->
            pics.getChildAt(i).performClick()
            val pick = shadowOf(fb).nextStartedActivityForResult.intent
            shadowOf(fb).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pictures" + f.path)))
        }
        // Waits out the repeat guard, because child 8 was just clicked to pick the last picture.
        Thread.sleep(550)
        // Tapping the ninth picture removes it and brings back the add slot, so the count stays 9.
        pics.getChildAt(8).performClick()
        assertEquals(9, pics.childCount)
        // Tapping the first picture removes it without opening the picker.
        pics.getChildAt(0).performClick()
        assertEquals(8, pics.childCount)
        assertEquals(null, shadowOf(fb).nextStartedActivityForResult)
        Thread.sleep(550)
        // Child 7 is now the add slot and opens the picker. Only files 1 to 7 are uploaded.
        pics.getChildAt(7).performClick()
        assertEquals(Intent.ACTION_PICK, shadowOf(fb).nextStartedActivityForResult.intent.action)
        fb.click(R.id.complete)
        waitUntil { fb.isFinishing }
        assertEquals(files.subList(1, 8).map { it.readBytes().toList() }, server.state.uploads.map { it.bytes.toList() })
    }

    @Test
    fun oneTagAndPhoneCheck() {
        val fb = open()
        val mobile = fb.findViewById<EditText>(R.id.phone)
        // Tags are exclusive: choosing tag3 unselects tag1.
        fb.click(R.id.tag1)
        fb.click(R.id.tag3)
        assertFalse(fb.findViewById<View>(R.id.tag1).isSelected)
        // Tapping the selected tag again after the guard clears it, so complete turns off.
        fb.tap(R.id.tag3)
        assertFalse(fb.findViewById<View>(R.id.complete).isEnabled)
        fb.click(R.id.tag4)
        // change unlocks the phone field for editing.
        fb.click(R.id.change)
        assertTrue(mobile.isEnabled)
        // Ten digits fail the format check on change, and the field stays editable. complete
        // rejects the number too.
        mobile.setText("1380000000")
        fb.tap(R.id.change)
        assertEquals("输入手机号格式有误", ShadowToast.getTextOfLatestToast())
        assertTrue(mobile.isEnabled)
        fb.click(R.id.complete)
        assertEquals("手机号码无效", ShadowToast.getTextOfLatestToast())
        // An empty number is accepted by change and locks the field. The feedback is then sent
        // with no phone and no photos, and nothing is uploaded.
        mobile.setText("")
        fb.tap(R.id.change)
        assertFalse(mobile.isEnabled)
        fb.tap(R.id.complete)
        waitUntil { fb.isFinishing }
        assertTrue(server.state.uploads.isEmpty())
        server.state.feedback.single().run {
            assertEquals(listOf(fb.text(R.id.tag4), null, null), listOf(type, phone, photo))
        }
    }
}
