package com.talbedor.mobilepos;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen host: shows MainFragment, and SettingsFragment from the options menu. Back returns
 * from the settings to the home screen.
 */
public class MainActivity extends AppCompatActivity {

    static final int MENU_SETTINGS = Menu.FIRST;

    // Registered while the home screen lives, which is while the other screens are open. Since
    // API 24 a receiver in the manifest gets no connectivity broadcast.
    private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment()).commit();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added before MainFragment's items, which follow through the fragment manager.
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MainFragment reports every item as handled, so the settings item is taken here first.
        if (item.getItemId() == MENU_SETTINGS) {
            if (!(getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment))
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new SettingsFragment())
                        .addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
