/*
 * Declares group visibility storage scoped by user only, with no playlist parameter, including a
 * batch update over a list of entities.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.GroupVisibilityEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface GroupVisibilityDao {

    void saveGroupVisibility(GroupVisibilityEntity groupVisibilityEntity);

    LinkedHashMap getGroupVisibilities(long userId);

    Boolean isGroupVisible(long groupId, long userId);

    void updateGroupVisibilities(ArrayList<GroupVisibilityEntity> groupVisibilities);
}
