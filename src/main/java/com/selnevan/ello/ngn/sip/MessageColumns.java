/*
 * Declares an empty Module whose static block builds a three-entry column-name array held only in
 * a local.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.ngn.services.Module;

public class MessageColumns implements Module {

    static {
        String[] arrayForMergeCursor = new String[] {
                "address", "delivery_status", "read_status"
        };
    }
}
