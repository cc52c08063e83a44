/*
 * Gson-filled reply of the list request: item_list holds the messages.
 */
package com.lordevia.wrapper;

import java.util.List;

public class SBSenderResponse {
    List<SenderItem> item_list;

    public List<SenderItem> getItemList() {
        return item_list;
    }
}
