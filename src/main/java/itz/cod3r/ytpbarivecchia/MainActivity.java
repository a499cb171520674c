/*
 * Shows a two-page swipe view whose pages the adapter creates on request, then starts the update
 * check. The static playing list is shared app-wide, and the tests read it to see which sounds are
 * playing. The permission helper either reports that system settings may be written, or opens this
 * app's write-settings screen and returns false, leaving the caller to try again.
 */
package itz.cod3r.ytpbarivecchia;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public static ArrayList<MediaPlayer> playing = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives Suoni and any other position Musiche; getCount keeps positions
                // to 0 and 1.
                return position == 0 ? new Suoni() : new Musiche();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Suoni" : "Musiche";
            }
        });

        Update.check(this);
    }

    public static boolean checkSystemWritePermission(Activity c) {
        // Before API 23 the grant comes with install; the || short-circuits, so canWrite is only
        // called from M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(c)) return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: uri opens the settings screen on this app's own entry, e.g.
        // package:itz.cod3r.ytpbarivecchia.
        intent.setData(Uri.parse("package:" + c.getPackageName()));
        c.startActivity(intent);
        return false;
    }
}
