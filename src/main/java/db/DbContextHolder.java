package db;

import android.content.Context;

import app.support.Logger;

public class DbContextHolder {
    public Context context;

    /** The holder shared before a screen gives its own context. */
    public static final DbContextHolder INSTANCE = new DbContextHolder(null);

    public DbContextHolder(Context context) {
        this.context = context;
    }

    /**
     * One logger shared by every holder, created at class load.
     */
    public static final Logger logger = Logger.create("DbAdapter", "ServiceCommon");
}
