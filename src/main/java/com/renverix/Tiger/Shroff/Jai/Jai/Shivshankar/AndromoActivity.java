package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout on creation and tells it when its ads have
 * loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setColors(int layoutColor, int textColor);

    public abstract String[] getActivityClassNames();

    protected abstract String getPrefix();

    protected abstract String getTitleText();

    protected abstract boolean usesAds();

    protected abstract void setLayout();

    public void onAdLoad() {
    }

    protected boolean createOptionsMenu(MenuInflater mi, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        if (usesAds()) {
            onAdLoad();
        }
    }
}
