/*
 * Holds one contact's details as mutable strings, each defaulting to empty rather than null.
 */
package com.galvetia.bizmob.core.util.contact

/**
 * 연락처 정보에 사용
 */
class ContactInfo {
    var name: String = ""
    var department: String = ""
    var email: String = ""
    var phone: String = ""
    var mobile: String = ""
    var fax: String = ""
    var company: String = ""
    var address: String = ""
    var position: String = ""
    var note: String = ""
}
