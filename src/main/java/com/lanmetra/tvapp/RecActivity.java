/*
 * Lists the entries of streambox/recordings on external storage. As the list selection moves, it
 * shows details for the highlighted recording folder: a thumbnail from a .jpg inside it, and the
 * size in whole megabytes and dd/MM/yyyy modification date of a .mkv file inside it. Clicking an
 * item does nothing. convertSecondsToHMmSs formats a count of seconds as h:mm:ss.
 */
package com.lanmetra.tvapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecActivity extends Activity {
    ListView listView;
    ImageView imgThumb;
    TextView txtFileSize;
    TextView txtFileDate;
    TextView txtFileDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec);

        listView = (ListView)findViewById(R.id.listView);
        imgThumb = (ImageView)findViewById(R.id.imgThumb);
        txtFileSize = (TextView) findViewById(R.id.txtFileSize);
        txtFileDate = (TextView) findViewById(R.id.txtFileDate);
        txtFileDuration = (TextView) findViewById(R.id.txtFileDuration);

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings");
        // listFiles returns null when the directory is missing or unreadable; the empty array then
        // produces an empty list.
        File[] filelist = dir.listFiles();
        if (filelist == null) {
            filelist = new File[0];
        }
        // Indexes match list positions, which is how the selection listener maps a position back
        // to a folder name.
        final String recDirList[] = new String[filelist.length];
        for (int i = 0; i < recDirList.length; i++)
        {
            recDirList[i] = filelist[i].getName();
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_recording, recDirList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Selection, which follows D-pad focus, rather than click drives the detail panel.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Defaults shown when no .mkv is found: "0MB" and an empty date.
                long fileSizeInMB = 0;
                String strDt = "";

                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings/"+recDirList[position]);
                String jpgfilename = "";
                // For a plain file instead of a folder, scanning is skipped and jpgfilename stays
                // empty.
                if (dir.isDirectory()) {

                    String[] children = dir.list();
                    // With several .jpg or .mkv files, the last one listed wins, and File.list
                    // does not guarantee any order.
                    for (int i = 0; i < children.length; i++) {
                        String filename = children[i];
                        if(filename.endsWith(".jpg")){
                            jpgfilename = filename;
                        }
                        if(filename.endsWith(".mkv")){
                            String ffullpath = Environment.getExternalStorageDirectory()+File.separator+"streambox/recordings/"+recDirList[position]+"/"+filename;
                            File file = new File(ffullpath);
                            // Integer division truncates: 5,767,168 bytes (5.5 MiB) shows as
                            // "5MB".
                            fileSizeInMB = file.length() / 1024 / 1024;
                            Date lastModified = new Date(file.lastModified());
                            SimpleDateFormat simpleDate =  new SimpleDateFormat("dd/MM/yyyy");
                            strDt =  simpleDate.format(lastModified);
                        }
                    }

                }

                // With no .jpg the path ends at the folder; decodeFile then returns null and the
                // thumbnail is cleared.
                Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings/" + recDirList[position] + "/" + jpgfilename);
                imgThumb.setImageBitmap(bmp);
                txtFileSize.setText(String.valueOf(fileSizeInMB)+"MB");
                txtFileDate.setText(String.valueOf(strDt));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * 3725 gives "1:02:05". Hours wrap modulo 24, so 90000 s (25 h) gives "1:00:00".
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h,m,s);
    }
}
