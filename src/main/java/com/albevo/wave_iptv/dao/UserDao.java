/*
 * Declares user storage: insert one user or a list, update, look up by id or name, count, delete,
 * mark one user active, and observe a user through LiveData.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.UserEntity;

import java.util.ArrayList;

import androidx.lifecycle.LiveData;

public interface UserDao {

    void updateUser(UserEntity userEntity);

    void setActiveUser(long userId);

    UserEntity getUserById(long userId);

    LiveData observeUser(long userId);

    ArrayList getAllUsers();
    void insertUserList(ArrayList<UserEntity> users);

    long insertUser(UserEntity userEntity);

    int countUsers();

    UserEntity getCurrentUser();

    UserEntity getUserByName(String name);

    void deleteUser(long userId);
}
