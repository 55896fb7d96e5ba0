package com.ixnebex.callblocker.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ixnebex.callblocker.database.model.SearchHistoryEntity;

import java.util.List;

@Dao
public interface SearchHistoryDao {

    /**
     * Newest entries first.
     */
    @Query("SELECT * FROM search_history ORDER BY id DESC")
    List<SearchHistoryEntity> getAllSearchHistory();

    @Query("SELECT * FROM search_history WHERE searchedNumber = :searchedNumber LIMIT 1")
    SearchHistoryEntity findBySearchedNumber(String searchedNumber);

    @Insert
    void insert(SearchHistoryEntity searchHistoryEntity);

    @Update
    void update(SearchHistoryEntity searchHistoryEntity);

    @Query("DELETE FROM search_history")
    void deleteAll();
}
