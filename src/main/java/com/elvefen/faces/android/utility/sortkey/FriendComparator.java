/*
 * Orders a mixed list of groups, devices, conversations, group members and friend profiles by kind
 * first, then by each entity's own compareTo within a kind. New friends go before groups, devices,
 * conversations and regular friends, and groups go before devices, members and regular friends.
 * Devices, members and regular friends interleave through their cross-type compareTo overloads. A
 * conversation on the left sorts after any other kind.
 */
package com.elvefen.faces.android.utility.sortkey;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;

import java.util.Comparator;

public class FriendComparator implements Comparator<Object> {

    @Override
    public int compare(Object left, Object right) {
        // Groups sort ahead of devices and conversations, but behind a new friend on the right.
        if (left instanceof Group) {
            if (right instanceof Group) {
                return ((Group) left).compareTo((Group) right);
            } else if (right instanceof BaseDevice) {
                return -1;
            } else if (right instanceof Conversation) {
                return -1;
            }  else {
                // Anything that is not a group, device or conversation is cast to FriendProfile, so any other
                // type on the right throws ClassCastException.
                FriendProfile friendProfile = (FriendProfile) right;
                // E.g. a group against a new friend returns 1, matching the -1 the new-friend
                // branch gives for the reverse pair.
                if (friendProfile.isNewFriend()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else if (left instanceof BaseDevice) {
            // Devices go after groups; against devices, members or regular friends the device's
            // own compareTo overloads decide, and a new friend on the right comes first.
            BaseDevice device = (BaseDevice) left;
            if (right instanceof Group) {
                return 1;
            } else if (right instanceof BaseDevice) {
                return device.compareTo((BaseDevice) right);
            } else if (right instanceof GroupMemberProfile) {
                return device.compareTo((GroupMemberProfile) right);
            } else {
                FriendProfile friendProfile = (FriendProfile) right;
                return friendProfile.isNewFriend() ? 1 : device.compareTo(friendProfile);
            }
        } else if (left instanceof Conversation) {
            // A conversation compares by compareTo only against another conversation; against any
            // other type it returns 1 and sorts later.
            Conversation conversation = (Conversation) left;
            if (right instanceof Conversation) {
                return conversation.compareTo((Conversation) right);
            } else {
                return 1;
            }
        } else if (left instanceof GroupMemberProfile) {
            // Members mirror the device branch: after groups, then compareTo against devices,
            // members and regular friends, with a new friend on the right coming first.
            GroupMemberProfile member = (GroupMemberProfile) left;
            if (right instanceof Group) {
                return 1;
            } else if (right instanceof BaseDevice) {
                return member.compareTo((BaseDevice) right);
            } else if (right instanceof GroupMemberProfile) {
                return member.compareTo((GroupMemberProfile) right);
            } else {
                FriendProfile friendProfile = (FriendProfile) right;
                return friendProfile.isNewFriend() ? 1 : member.compareTo(friendProfile);
            }
        } else if (left instanceof FriendProfile) {
            FriendProfile friend = (FriendProfile) left;
            // Regular friends go after groups and before conversations, compare with devices and
            // other regular friends by compareTo, and yield to a new friend on the right.
            if (!friend.isNewFriend()) {
                if (right instanceof Group) {
                    return 1;
                } else if (right instanceof BaseDevice) {
                    return friend.compareTo((BaseDevice) right);
                } else if (right instanceof Conversation) {
                    return -1;
                } else {
                    FriendProfile friendProfile = (FriendProfile) right;
                    return friendProfile.isNewFriend() ? 1 : friend.compareTo(friendProfile);
                }
            } else {
                // A new friend on the left sorts ahead of groups, devices, conversations and
                // regular friends; two new friends fall back to compareTo.
                if (right instanceof Group) {
                    return -1;
                } else if (right instanceof BaseDevice) {
                    return -1;
                } else if (right instanceof Conversation) {
                    return -1;
                } else {
                    FriendProfile friendProfile = (FriendProfile) right;
                    return friendProfile.isNewFriend() ? friend.compareTo(friendProfile) : -1;
                }
            }
        }

        // A left value of none of these types, including null, returns -1 whatever the right is.
        return -1;
    }
}
