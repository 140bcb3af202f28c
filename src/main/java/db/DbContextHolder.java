package db;

import android.content.Context;

import app.support.Logger;

public class DbContextHolder {
    public Context context;

    public DbContextHolder(Context context) {
        this.context = context;
    }

    /**
     * One logger shared by every holder, created at class load.
     */
    public static final Logger logger = Logger.create("DbAdapter", "ServiceCommon");
}
