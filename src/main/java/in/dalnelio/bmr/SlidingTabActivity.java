/*
 * Fills the station list from the title resource array. A tap copies that position's entries from
 * the parallel URL, logo and recorded arrays into PrefManager, then opens RadioActivity with an
 * intent that carries no station data. The footer opens the same screen with the fromFooter extra
 * set to true. Each time the screen returns, onResume shows or hides the footer from the stored
 * player status.
 */
package in.dalnelio.bmr;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.dalnelio.bmr.app.AppController;
import in.dalnelio.bmr.app.PrefManager;

/**
 * The channel list, the launcher screen. A tap on a station stores it as the current one and opens
 * RadioActivity, which starts its stream; the footer shows the station that is on and brings its
 * player back without restarting it.
 */
public class SlidingTabActivity extends AppCompatActivity {
    /**
     * Kept as a field because onResume updates it every time the screen comes back, after onCreate
     * has found it.
     */
    private TextView footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sliding_tab);
        final Resources res = getResources();
        final String[] titles = res.getStringArray(R.array.station_titles);
        ListView channelList = findViewById(R.id.channelList);
        channelList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefManager pref = AppController.getInstance().getPrefManger();
                // The station arrays are read by the same position, so they must list the stations
                // in the same order and be at least as long as the titles; a shorter array throws
                // here on the tap.
                pref.SetCurrentSongURL(res.getStringArray(R.array.station_urls)[position]);
                pref.SetCurrentSongTitle(titles[position]);
                pref.SetCurrentImageUrl(res.getStringArray(R.array.station_images)[position]);
                // parseBoolean gives true only for "true" in any case; any other entry, "yes" for
                // example, counts as a live stream.
                pref.SetIsRecordedStream(Boolean.parseBoolean(res.getStringArray(R.array.station_recorded)[position]));
                pref.SetCurrentSongIndex(position);
                startActivity(new Intent(SlidingTabActivity.this, RadioActivity.class));
            }
        });
        footer = findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SlidingTabActivity.this, RadioActivity.class).putExtra("fromFooter", true));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrefManager pref = AppController.getInstance().getPrefManger();
        // Ignoring case matters: the stored default is "Stopped", so the footer stays hidden
        // before anything has played.
        if (pref.GetPlayerStatus().equalsIgnoreCase("stopped")) {
            footer.setVisibility(View.GONE);
        } else {
            footer.setText(pref.GetCurrentSongTitle());
            footer.setVisibility(View.VISIBLE);
        }
    }
}
