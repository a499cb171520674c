/*
 * Backs a ListView whose rows each hold two buttons, taking row n's sounds from index n of two
 * parallel lists. A short tap plays the sound through a new MediaPlayer, tints the button while it
 * plays and tracks the player in MainActivity.playing until it completes or fails. A long tap
 * opens a dialog to share the sound or to set it as ringtone or notification. Each of those
 * actions first copies the raw resource to external storage through RawToSdCard.
 */
package itz.cod3r.ytpbarivecchia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SoundAdapter extends BaseAdapter {

	/**
	 * item1 sets the row count; item2 may be one shorter, which leaves the last row without a
	 * second sound.
	 */
	private  ArrayList<Sound> item1, item2;
	private Activity c=null;
	public SoundAdapter(Activity context, ArrayList<Sound> item1, ArrayList<Sound> item2)  {
		this.item1 = item1;
		this.item2 = item2;
        c=context;

	}

	private static void drawableButton(Context c,Button button, int drawable) {
		Drawable dr=c.getResources().getDrawable(drawable);
		Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
		button.setBackground(new BitmapDrawable(c.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 35, true)));
	}


	@Override
	public int getCount() {
		return item1.size();
	}

	@Override
	public int getViewTypeCount() {
		// Each position is its own view type, so ListView only hands back a recycled row for the
		// position it was built for. This stops a row whose second button was removed from being
		// reused for a row that needs it.
		return getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public Object getItem(int i) {
		return item1.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// holder pattern implementation - saving the view so it can be reused
		View v = convertView;
		ViewHolder holder;
		// A new row inflates list_row and keeps its two buttons in a ViewHolder stored as the
		// view's tag, so a recycled row skips findViewById.
		if (v == null) {
			v = c.getLayoutInflater().inflate(R.layout.list_row, null);
			holder=new ViewHolder();
			holder.firstButton= v.findViewById(R.id.firstButton);
			holder.secondButton= v.findViewById(R.id.secondButton);
			v.setTag(holder);
		}
		else{
			holder= (ViewHolder) v.getTag();
			// Texts are cleared before rebinding so a recycled row never shows a stale title.
			holder.firstButton.setText("");
			holder.secondButton.setText("");
		}
		final Sound s = item1.get(position);
		Sound s2= null;
		// item2.get throws when item2 has no entry at this index. With five lines, item1 has three
		// sounds and item2 two, so row 2 loses its second button. The removal needs the row's root
		// view to be a ViewGroup.
		try {
			s2 = item2.get(position);
		} catch (Exception e) {
			// no sound for the second button in this row
			((ViewManager) v).removeView(holder.secondButton);
		}

		if (s != null) {

			holder.firstButton.setText(s.getTitle());

			holder.firstButton.setOnClickListener(getClick(c,s));
			holder.firstButton.setOnLongClickListener(getMenu(c, s));
			if (s2 != null) {
				try {
					holder.secondButton.setText(s2.getTitle());
					holder.secondButton.setOnClickListener(getClick(c,s2));
					holder.secondButton.setOnLongClickListener(getMenu(c, s2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return v;
	}

    private View.OnClickListener getClick(final Context c, final Sound S){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap creates a new player, so repeated taps overlap instead of restarting
                // one sound.
                final MediaPlayer mp = MediaPlayer.create(c, S.getAudio());

                final Button v = (Button) view;
                v.getBackground().setColorFilter(c.getResources().getColor(android.R.color.holo_green_dark), PorterDuff.Mode.MULTIPLY);
                    mp.start();
					mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
							// Releasing here frees the player, and returning true marks the error
							// as handled so the completion callback does not run as well.
							mediaPlayer.release();
							v.getBackground().setColorFilter(c.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                            try{MainActivity.playing.remove(mediaPlayer);} catch (Exception e){e.printStackTrace();}
							return true;
						}
					});
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                            v.getBackground().setColorFilter(c.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                            try{MainActivity.playing.remove(mediaPlayer);} catch (Exception e){e.printStackTrace();}
                        }
                    });
                // The player goes into the shared static list while it runs, and each handler
                // above removes its own entry.
                MainActivity.playing.add(mp);
                }
            };
        }

    private View.OnLongClickListener getMenu(final Activity c, final Sound S){
        // The position of each label is the index i handled by the switch below.
        final CharSequence[] options= new CharSequence[] {"Condividi","Imposta come suoneria","Imposta come notifica"};
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(c).setTitle("Action").setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case 0:
                                try {
                                    Intent share=new Intent(Intent.ACTION_SEND);
                                    // The sound is copied to share.mp3 and exposed through
                                    // FileProvider under the package name plus ".share", which
                                    // must match a provider declared for the app. The read flag
                                    // lets the receiving app open that content URI.
                                    share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(c,c.getPackageName()+".share",new File(RawToSdCard(S))));
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    share.setType("audio/*");
                                    c.startActivity(Intent.createChooser(share,"Condividi Bari Vecchia"));
                                } catch (IOException e){
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try {
                                    setAsRingtone(c, S,false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                try {
                                    setAsRingtone(c, S,true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            break;
                        }
                    }
                }).create().show();
                return true;
            }
        };
    }

   private String RawToSdCard(Sound s) throws IOException{
       // Every share overwrites the same share.mp3, so only the latest shared sound is kept there.
       return RawToSdCard(s, Environment.getExternalStorageDirectory()+ "/share.mp3");
   }

    private String RawToSdCard(Sound s, String pth) throws IOException{
        File out= new File(pth);
        // Deleting first and creating the parent folders lets the write go ahead whether or not an
        // earlier copy or the folder exists. The copy streams the resource in 1024-byte chunks,
        // and both streams are closed even if a read or write fails.
        if (out.exists()) out.delete();
        out.getParentFile().mkdirs();
        FileOutputStream fw=new FileOutputStream(pth);
        InputStream in= c.getResources().openRawResource(s.getAudio());
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                fw.write(buf, 0, len);
            }
        } finally {
            in.close();
            fw.close();
        }
        return pth;
    }

    private void setAsRingtone(Activity c, Sound s,boolean isNotification) throws IOException {
        // Nothing happens when MainActivity.checkSystemWritePermission returns false, because
        // changing the default ringtone needs permission to write system settings.
        if(MainActivity.checkSystemWritePermission(c)) {
            // Ringtones and notifications each use one fixed file, ytp.mp3, so a new choice
            // overwrites the previous file of that kind.
            File k = new File(Environment.getExternalStorageDirectory() + "/" + (isNotification? "Notifications":"Ringtones"), "ytp.mp3");
            k.getParentFile().mkdirs();
            RawToSdCard(s,k.getAbsolutePath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "YTP Bari");
            values.put(MediaStore.MediaColumns.SIZE, k.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, "YTP Bari Vecchia");
            // IS_RINGTONE is true for notifications as well; only IS_NOTIFICATION tells the two
            // apart.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
            // Deleting any MediaStore row that already points at this path before inserting keeps
            // one entry per file instead of adding a duplicate each time.
            c.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + k.getAbsolutePath() + "\"", null);
            Uri newUri = c.getContentResolver().insert(uri, values);
            Log.e("Ringtone", "Ringtone URI :" + newUri);
            // The URI of the new MediaStore row becomes the system default for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(c, isNotification ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(c, ((isNotification)? "Notifica":"Suoneria")+" correttamente impostata", Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Keeps a row's two buttons so getView can rebind a recycled row without looking them up
	 * again.
	 */
	protected static class ViewHolder {
		protected Button firstButton;
		protected Button secondButton;

    }
}
