package com.ixnebex.callblocker.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixnebex.callblocker.database.model.FailedBlockNumber;

import java.util.List;

@Dao
public interface FailedBlockNumberDao {

    @Query("SELECT * FROM failed_block_numbers")
    List<FailedBlockNumber> getAllFailedBlockNumbers();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FailedBlockNumber failedBlockNumber);

    @Delete
    void delete(FailedBlockNumber failedBlockNumber);
}
