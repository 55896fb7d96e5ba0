package com.ixnebex.callblocker.database.helpers;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.ixnebex.callblocker.database.dao.SearchHistoryDao;
import com.ixnebex.callblocker.database.model.SearchHistoryEntity;

/**
 * Numbers searched in SearchActivity, which builds this database itself.
 */
@Database(entities = {SearchHistoryEntity.class}, version = 1, exportSchema = false)
public abstract class SearchHistoryDatabase extends RoomDatabase {

    public abstract SearchHistoryDao searchHistoryDao();
}
