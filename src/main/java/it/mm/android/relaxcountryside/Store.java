package it.mm.android.relaxcountryside;

import android.content.Context;

/**
 * Tells which store installed the app: Amazon's app store or, otherwise, the Play store.
 */
public class Store {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private final Context context;

    public Store(Context context) {
        this.context = context;
    }

    public boolean isAmazon() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return AMAZON_INSTALLER.equals(installer);
    }
}
