package com.albevo.wave_iptv.dao;

/**
 * DAO of the settings table. The app calls none of its queries; AppDatabase_Impl only lists it.
 */
public interface SettingsDao {
}
