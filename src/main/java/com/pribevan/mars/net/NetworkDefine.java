package com.pribevan.mars.net;

/**
 * The commands of the Mars server and the words of its replies.
 *
 * A command is posted form-encoded to the setting mars_server_url: cmd, session, and its args as
 * repeated arg fields. The reply is one url-encoded value a line: the status, then the values (on
 * FAIL, the reason).
 */
public class NetworkDefine {
    public enum AgentID {
        MarsAgent
    }

    /** Args: login type, device id. Reply: the login values (see LoginMgr). */
    public static final int CMD_LOGIN_ONE_CLICK = 1;
    /** Args: player id, password. */
    public static final int CMD_LOGIN_PLAYER_ID = 2;
    /** Args: platform id, the platform's account info. */
    public static final int CMD_LOGIN_SNS = 3;
    /** Args: new password, confirmation. */
    public static final int CMD_MODIFY_PASSWORD = 4;
    /** Args: the log line. */
    public static final int CMD_ERROR_REPORT = 5;
    /** Args: phone number. Reply: seconds the code lives, code requests left. */
    public static final int CMD_PHONE_REQUEST_CODE = 6;
    /** Args: the code. */
    public static final int CMD_PHONE_BIND = 7;
    /**
     * Google order: product, user id, server id, role id, content. Reply: sku, UJ order no,
     * payload.
     */
    public static final int CMD_GOOGLE_CREATE_ORDER = 10;
    /** Google purchase: signature, purchase JSON. Fails with REASON_KEY_NOT_MATCH or another reason. */
    public static final int CMD_GOOGLE_VERIFY_PURCHASE = 11;
    /** Args: set id, character id, character name. Reply: the count of the character's orders delivered. */
    public static final int CMD_UJ_ORDER_LIST = 12;
    /** Args: the Google key the game uses. Fails with REASON_KEY_NOT_MATCH. */
    public static final int CMD_GOOGLE_RSA_KEY = 13;

    /** Reply: the product ids the game sells at OneStore. */
    public static final int CMD_ONESTORE_PRODUCT_IDS = 20;
    /**
     * OneStore order: product id, the character's three fields, uuid. Reply: product id, UJ order
     * id.
     */
    public static final int CMD_ONESTORE_CREATE_ORDER = 21;
    /** OneStore purchase: signature, purchase JSON. Reply: the count of the character's orders delivered. */
    public static final int CMD_ONESTORE_VERIFY_ORDER = 22;
    /** The character's three fields. Reply: the count of its orders delivered. */
    public static final int CMD_ONESTORE_ORDER_LIST = 23;

    public static final String STATUS_OK = "OK";
    /** The session was replaced by a newer login of the account. */
    public static final String STATUS_DUPLICATE = "DUPLICATE";
    /** The server knows no such session. */
    public static final String STATUS_DIRTY = "DIRTY";
    /** No answer from the server. */
    public static final String STATUS_NO_REPLY = "NO_REPLY";

    public static final String REASON_PHONE_REPEAT = "PhoneRepeat";
    public static final String REASON_LOCKED = "Locked";
    public static final String REASON_KEY_NOT_MATCH = "KeyNotMatch";
}
