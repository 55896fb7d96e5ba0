package com.ixnebex.callblocker.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ixnebex.callblocker.database.model.FailedMarkAsGenuineNumber;

import java.util.List;

@Dao
public interface FailedMarkAsGenuineNumberDao {

    @Query("SELECT * FROM failed_mark_as_genuine_numbers")
    List<FailedMarkAsGenuineNumber> getAllFailedMarkAsGenuineNumbers();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FailedMarkAsGenuineNumber failedMarkAsGenuineNumber);

    @Delete
    void delete(FailedMarkAsGenuineNumber failedMarkAsGenuineNumber);
}
