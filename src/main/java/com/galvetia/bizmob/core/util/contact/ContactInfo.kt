package com.galvetia.bizmob.core.util.contact

/**
 * 연락처 정보에 사용
 */
class ContactInfo {
    /**
     * name and company can only be set inside this class; fax is private.
     */
    var name: String = ""
        private set
    var department: String = ""
    var email: String = ""
    var phone: String = ""
    var mobile: String = ""
    private var fax: String = ""
    var company: String = ""
        private set
    var address: String = ""
    var position: String = ""
    var note: String = ""
}
