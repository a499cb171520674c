/*
 * Fills a list of two-button rows from the raw text resource music. Each line is split on ';' into
 * a raw resource name and a title, and the name is resolved to a raw resource id. Lines alternate
 * between the lists: the first, third, fifth and so on go to mSounds, the rest to mSound2.
 * SoundAdapter pairs the two lists index by index into rows.
 */
package itz.cod3r.ytpbarivecchia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Musiche extends Fragment {

    private ArrayList<Sound> mSounds = new ArrayList<>();
    private ArrayList<Sound> mSound2 = new ArrayList<>();
    private SoundAdapter mAdapter = null;
    private ListView list;
    private Activity context;

    @Override
    public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.activity_music, container, false);

        // On inizialize ListView
        list=rootView.findViewById(R.id.listView);
        list.setDivider(null);
        // Get context
        context=getActivity();
        BufferedReader br= new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.music)));
        boolean first=true;
        try {
            while(true) {
                String s = br.readLine();
                if(s==null) break;
                StringTokenizer st=new StringTokenizer(s,";");
                // The first token must name a raw resource, and an unknown name gives id 0. A line
                // with fewer than two tokens makes nextToken throw NoSuchElementException, which
                // the IOException handler does not catch.
                Sound snd = new Sound(getResources().getIdentifier(st.nextToken(), "raw", context.getPackageName()), st.nextToken());
                if (first) mSounds.add(snd);
                 else  mSound2.add(snd);
                first=!first;
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAdapter = new SoundAdapter(context, mSounds,mSound2);
        list.setAdapter(mAdapter);

        return rootView;
    }

}
