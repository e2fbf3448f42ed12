/*
 * Holds the list of SenderItem messages of a message list reply.
 */
package com.lordevia.wrapper;

import java.util.List;

public class SBSenderResponse {
    List<SenderItem> itemList;

    public List<SenderItem> getItemList() {
        return itemList;
    }
}
