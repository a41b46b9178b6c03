/*
 * Gives every drawer screen the same navigation list. A subclass's setContentView call inflates
 * its layout, then looks up the drawer and its list and fills the list from the drawer_items
 * array. A tap maps the list position to the screen class at the same index in SCREENS, so the
 * layout must hold both ids and the array must stay in step with SCREENS.
 */
package com.brileno.netplaytv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Base of the screens with the navigation drawer. Once a screen has set its content view, it finds
 * R.id.drawer_layout and R.id.left_drawer and fills the list with one entry per screen.
 */
public class BaseDrawerActivity extends Activity {
    // In the order of the drawer_items string-array.
    private static final Class<?>[] SCREENS = {VideoActivity.class, TiledActivity.class,
            MacroActivity.class, SyncActivity.class, AboutActivity.class};

    protected DrawerLayout drawerLayout;
    protected ListView drawerList;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Both ids must be in every layout passed here; a layout without left_drawer leaves
        // drawerList null, and the setAdapter call below throws.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        // Row n opens SCREENS[n], so the string array may have at most five entries; a sixth row
        // would throw ArrayIndexOutOfBoundsException when tapped.
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Brings the chosen screen to the front; a running one gets onNewIntent.
                Intent intent = new Intent(getApplicationContext(), SCREENS[position]);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // The drawer closes after the start request, so it is shut when the user comes
                // back to this screen.
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }
}
