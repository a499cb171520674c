/*
 * Checks a remote text file for a newer app version on a background thread and offers the
 * download. doInBackground reads the first line and splits it into version name, version code,
 * download URL and changelog. It compares the code with the installed versionCode and returns a
 * prompt message, or an empty string when there is no update. onPostExecute then shows either a
 * "no update" toast, when showToast is set, or a yes/no dialog whose yes button opens the URL. The
 * parsed fields stay on the instance so the dialog handler can read the URL later.
 */
package itz.cod3r.ytpbarivecchia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Update extends AsyncTask<Object, Void,String>{

    private Activity context;
    private boolean showToast=true;

    private static final String URL_UPDATE="https://updates.example/ytp.json";
    //Contenuto file json : <nome versione>;<numero di codice della versione>;<url di aggiornamento>;<changelog separato da -->

    public Update(Activity c,boolean toast){
        context=c;
        showToast=toast;
    }

    public Update(Activity c){
        this(c,true);
    }

    /**
     * An AsyncTask can run only once, so every check needs a new Update, and the static check
     * methods create one each time.
     */
    public void check(){
        this.execute();
    }

    public static void check(Activity c,boolean ts){
        new Update(c,ts).check();

    }
    public static void check(Activity c){
        check(c,true);
    }

    private String onlineNam,onlineVer,onlineUrl,onlineCha;

    class StringComposer{
        private StringBuilder me;

        public StringComposer(){
            me=new StringBuilder();
        }

        /**
         * Appends the phrase and then the given number of newlines, and returns all text so far;
         * append("A",2) adds A followed by two newlines.
         */
        public String append (String phr,int how_many_space){
            me.append(phr);
            for(int i=0;i<how_many_space;i++)
                me.append("\n");
            return toString();
        }

        public String append(String phr){
            return append(phr,1);
        }

        public void addSpace(){
            me.append("\n");
        }

        @Override
        public String toString(){
            return me.toString();
        }
    }

    /**
     * Puts a '-' after every field, and is used only for the log line.
     */
    private String merge (String[] s){
        StringBuilder b=new StringBuilder();
        for (String a:s) b.append(a+"-");
       return b.toString();
    }

    @Override
    protected String doInBackground(Object[] objects) {

        HttpURLConnection u;
        String r="";

        try {
            u = (HttpURLConnection) new URL(URL_UPDATE).openConnection();
            u.connect();
            BufferedReader in= new BufferedReader(new InputStreamReader(u.getInputStream()));
            String a =in.readLine();
            in.close();
            u.disconnect();
            // For "2.0;12;<url>;fix A--fix B" the fields are name 2.0, code 12, the URL, and a
            // changelog that splits into two lines. Too few fields, a non-numeric code or any
            // network failure lands in the catch and leaves r empty.
            String lin[]=a.split(";");
            Log.e("LIN",merge(lin));
            onlineNam=lin[0];
            onlineVer=lin[1];
            onlineUrl=lin[2];
            onlineCha=lin[3];

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int actual= pInfo.versionCode;

            // Only a strictly greater remote code counts as an update; an equal or older code
            // leaves r empty.
            if (Integer.parseInt(onlineVer)>actual){
                StringComposer mes =new StringComposer();
                mes.append("Aggiornamento Disponibile!",2);
                String installed=pInfo.versionName;
                mes.append("Versione attuale: "+installed);
                mes.append("Ultima versione : "+onlineNam,2);
                for (String chlog : onlineCha.split("--")) mes.append(chlog);
                mes.addSpace();
                mes.append("Vuoi aggiornare adesso?");

                r=mes.toString();
            }

        } catch (Exception e){
           e.printStackTrace();
        }

        return r;
    }

    @Override
    protected void onPostExecute(final String r) {
        if(r=="") {
            if (showToast)
                Toast.makeText(context, "Nessun aggiornamento disponibile", Toast.LENGTH_SHORT).show();
        }

        else {
            new AlertDialog.Builder(context).setTitle("Aggiornamento").setMessage(r).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent dl = new Intent(Intent.ACTION_VIEW);
                    dl.setData(Uri.parse(onlineUrl));
                    context.startActivity(dl);
                }
            }).create().show();
        }
    }

}
