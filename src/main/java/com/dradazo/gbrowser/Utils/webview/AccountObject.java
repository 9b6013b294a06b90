package com.dradazo.gbrowser.Utils.webview;

/**
 * The login that a page hands to WebAppInterface.saveAccount, read by Gson from its JSON.
 */
class AccountObject {
    String account;
    String password;
}
