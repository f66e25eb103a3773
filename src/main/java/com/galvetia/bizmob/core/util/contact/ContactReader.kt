/*
 * Reads every row of the contacts data table in one query and folds the rows into one ContactInfo
 * per contact id by MIME type. It then filters the merged contacts by the search type and text.
 */
package com.galvetia.bizmob.core.util.contact

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Data

/**
 * 단말 주소록(ContactsContract)에서 연락처를 읽어 검색 조건으로 거른다.
 */
object ContactReader {

    /**
     * @param searchType "name", "phone" 또는 "email" (그 밖의 값은 모든 항목에서 찾는다)
     * @param searchText 찾을 글자 (비어 있으면 모든 연락처)
     */
    fun getContacts(context: Context?, searchType: String, searchText: String): ArrayList<ContactInfo?> {
        // Keyed by contact id in insertion order, and the query sorts by contact id, so results
        // come out in id order.
        val contacts = LinkedHashMap<Long, ContactInfo>()
        val projection = arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA4, Data.DATA5)
        // A null context or a null cursor leaves the map empty, and the result is then an empty
        // list; use closes the cursor.
        context?.contentResolver?.query(Data.CONTENT_URI, projection, null, null, Data.CONTACT_ID)?.use { c ->
            while (c.moveToNext()) {
                // Every data row of a contact lands on the same entry. A later row of the same
                // kind overwrites an earlier one, so of two mobile numbers only the last is kept.
                val info = contacts.getOrPut(c.getLong(0)) { ContactInfo() }
                info.name = c.getString(1) ?: info.name
                // A row without DATA1 still sets the name before it is skipped.
                val value = c.getString(3) ?: continue
                when (c.getString(2)) {
                    Phone.CONTENT_ITEM_TYPE -> when (c.getInt(4)) {
                        Phone.TYPE_MOBILE -> info.mobile = value
                        Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_OTHER_FAX -> info.fax = value
                        else -> info.phone = value
                    }
                    Email.CONTENT_ITEM_TYPE -> info.email = value
                    Organization.CONTENT_ITEM_TYPE -> {
                        info.company = value
                        // For organization rows, DATA4 and DATA5 hold the job title and the
                        // department.
                        info.position = c.getString(5) ?: ""
                        info.department = c.getString(6) ?: ""
                    }
                    StructuredPostal.CONTENT_ITEM_TYPE -> info.address = value
                    Note.CONTENT_ITEM_TYPE -> info.note = value
                }
            }
        }
        // Phone search compares digits only: "010-1234" becomes "0101234" and matches a stored
        // "010 1234 5678". A search text with no digits gives an empty string, which every contact
        // contains.
        val digits = searchText.filter { it.isDigit() }
        return ArrayList(contacts.values.filter { info ->
            when (searchType.lowercase()) {
                "name" -> info.name.contains(searchText, true)
                "phone", "number" -> listOf(info.phone, info.mobile).any { it.filter(Char::isDigit).contains(digits) }
                "email" -> info.email.contains(searchText, true)
                else -> listOf(info.name, info.phone, info.mobile, info.email, info.company, info.department)
                    .any { it.contains(searchText, true) }
            }
        })
    }
}
