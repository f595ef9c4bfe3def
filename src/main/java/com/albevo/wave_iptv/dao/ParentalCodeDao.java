/*
 * Declares one parental code record per user id: read, save, change the code string, disable or
 * delete.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.ParentalCodeEntity;

public interface ParentalCodeDao {

    void deleteParentalCode(long userId);

    ParentalCodeEntity getParentalCode(long userId);

    void saveParentalCode(ParentalCodeEntity parentalCodeEntity);

    void updateParentalCode(long userId, String code);

    void disableParentalCode(long userId);

}
