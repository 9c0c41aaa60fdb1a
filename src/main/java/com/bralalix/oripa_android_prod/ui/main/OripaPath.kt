/*
 * Holds compile-time path strings for login, logout, home and the card payment script.
 */
package com.bralalix.oripa_android_prod.ui.main

class OripaPath {
    companion object {
        const val PATH_LOGIN = "/login"
        const val PATH_LOGOUT = "/logout"
        const val PATH_HOME = "/home"
        const val PATH_FILE_CARD_PAY_PHP = "/card_pay.php"
    }
}
