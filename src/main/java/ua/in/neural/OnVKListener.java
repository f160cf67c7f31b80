package ua.in.neural;

import java.util.List;

/**
 * Progress of a list load (VKLoad, FriendsLoad): start before the request, finish with the decoded
 * items. isAdd tells a next page from a full reload.
 */
public interface OnVKListener {
    /**
     * Called before the request; isAdd is true when the next page will be appended.
     */
    void start(boolean isAdd);

    void finish(List<Object> items, boolean isAdd);
}
