/*
 * Holds one pending permission request: the permissions, request code, tip text and an origin
 * marker from, which the three-argument constructor sets to -1; N1CSReceiver uses from 0.
 */
package com.talbedex.util;

class PrePermission{
    String[] prePermission = null;
    int preCode = -1;
    String tips = "";
    int from = -1;
    
    public PrePermission(String[] permission, int code, String tip) {
        this.prePermission = permission;
        this.preCode = code;
        this.tips = tip;
        from = -1;
    }
    
    public PrePermission(String[] permission, int code, String tip, int from) {
        this.prePermission = permission;
        this.preCode = code;
        this.tips = tip;
        this.from = from;
    }
}
