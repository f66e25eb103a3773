/*
 * Returns the device's contacts, filtered by search_type and search_text, as a JSON list through
 * sendCallback. handle stores the request and the callback name, then checks READ_CONTACTS; with
 * the permission held it calls dispatchRequest right away, otherwise onRequestPermissionsResult
 * does so with the saved requestData once the permission is granted. dispatchRequest acts only on
 * the "GET_CONTACT" id, and queryContacts reads contacts through ContactReader and maps each
 * ContactInfo onto a fixed set of keys.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.content.pm.PackageManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.contact.ContactInfo
import com.galvetia.bizmob.core.util.contact.ContactReader
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ContactPlugin : BMCPlugin() {

    /**
     * Saved so the permission result handler can dispatch the original request.
     */
    private var requestData: JSONObject? = null
    private var permissionRequest: PermissionRequest? = null

    private val paramKey = "param"
    private val resultKey = "result"
    private val contactNameKey = "contact_name"
    private val phoneNumberKey = "phone_number"
    private val telNumberKey = "tel_number"
    private val groupIdKey = "group_id"
    private val groupNameKey = "group_name"
    private val contactUidKey = "contact_uid"

    private val permissionRequestCode = 125

    /**
     * A JSONException while reading the callback name is only printed; the permission check still
     * runs.
     */
    public override fun handle(data: JSONObject?) {
        requestData = data

        try {
            if (data!!.has(paramKey)) {
                val paramObject = data.getJSONObject(paramKey)
                if (paramObject.has("callback")) {
                    callback = paramObject.getString("callback")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val permissionRequestBuilder = PermissionRequest.PermissionRequesterBuilder(activity!!, permissionRequestCode, Manifest.permission.READ_CONTACTS)
        permissionRequestBuilder.activity = activity
        permissionRequestBuilder.fragment = attachedFragment
        permissionRequestBuilder.plugin = this@ContactPlugin
        permissionRequestBuilder.message = activity!!.getString(ResourceIds.getStringId(activity!!, "txt_contact_permission_guide"))
        // Closing the guide dialog sends a failure whose result has zero counts and an empty list,
        // the same shape a successful query returns.
        permissionRequestBuilder.setNegativeButton(activity!!.getString(ResourceIds.getStringId(activity!!, "txt_close")))
        {
            _, _ ->
            var response: JSONObject? = null
            try {
                response = JSONObject()
                response.put("total_count", 0)
                response.put("contact_count", 0)
                response.put("list", JSONArray())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            sendCallback(false, response!!,"")
        }
        permissionRequest = permissionRequestBuilder.build()

        if (permissionRequest!!.checkAndRequestPermissions()) {
            dispatchRequest(data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequest!!.getRequestCode()) {
            // Only the first result is checked, since READ_CONTACTS is the single permission
            // requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchRequest(requestData)
            } else {
                permissionRequest!!.showDialog()
            }
        }
    }

    /**
     * Requests whose id is anything but "GET_CONTACT" are ignored with no callback, and any
     * exception, including a missing id, is only printed.
     */
    fun dispatchRequest(data: JSONObject?) {
        try {
            val requestId = data!!.getString("id")
            if (requestId == "GET_CONTACT") {
                queryContacts(data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun queryContacts(jsonData: JSONObject?) {
        val resultData = JSONObject()
        val params = jsonData!!.getJSONObject(paramKey)
        //1. 파라미터 파싱
        //(1) search_type
        val searchType = params.getString("search_type")
        //(2) search_text
        val searchText = params.getString("search_text")
        //(3) callback
        params.getString("callback")
        //2. contact 조회
        val contacts: ArrayList<ContactInfo?> = ContactReader.getContacts(activity, searchType, searchText)

        //3. 결과값을 resultData에 저장
        val size = contacts.size

        val list = JSONArray()

        // Each contact becomes one object; keys with no ContactInfo source, such as concurrent,
        // contact_uid and contact_box_id, are sent as empty strings.
        for (i in 0..<size) {
            val jsonDataSub = JSONObject()
            val contact = contacts[i]
            jsonDataSub.put("fax_number", contact!!.fax)
            jsonDataSub.put("deparment", contact.department)
            jsonDataSub.put("concurrent", "")
            jsonDataSub.put("company_telphone", contact.phone)
            jsonDataSub.put("title", contact.position)
            jsonDataSub.put("full_name", contact.name)
            jsonDataSub.put("email", contact.email)
            jsonDataSub.put("mobile_number", contact.mobile)
            jsonDataSub.put("company_name", contact.company)
            jsonDataSub.put("contact_uid", "")
            jsonDataSub.put("contact_box_id", "")

            list.put(jsonDataSub)
        }

        // Both counts carry the list size; e.g. three matches give total_count 3 and contact_count
        // 3.
        resultData.put("total_count", size)
        resultData.put("contact_count", size)
        resultData.put("list", list)

        sendCallback(true, resultData, "")
    }
}
